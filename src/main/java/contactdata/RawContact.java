package contactdata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One raw contact of a contact (the part one account holds) with its data rows by MIME type.
 */
public class RawContact implements Parcelable {

    private final long rawContactId;
    private final boolean editable;
    private final Map<String, List<DataField>> dataByMimeType = new LinkedHashMap<>();

    RawContact(long rawContactId, boolean editable) {
        this.rawContactId = rawContactId;
        this.editable = editable;
    }

    void addData(DataField field) {
        List<DataField> list = dataByMimeType.get(field.getMimeType());
        if (list == null) {
            list = new ArrayList<>();
            dataByMimeType.put(field.getMimeType(), list);
        }
        list.add(field);
    }

    public long getRawContactId() {
        return rawContactId;
    }

    /** False when the raw contact belongs to an account whose sync adapter keeps it read-only. */
    public boolean isEditable() {
        return editable;
    }

    /** The rows of one MIME type, or null when there are none. */
    public List<DataField> getDataList(String mimeType) {
        return dataByMimeType.get(mimeType);
    }

    /** Every data row, in load order by MIME type. */
    public List<DataField> getAllData() {
        List<DataField> all = new ArrayList<>();
        for (List<DataField> list : dataByMimeType.values()) {
            all.addAll(list);
        }
        return all;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rawContactId);
        dest.writeInt(editable ? 1 : 0);
        dest.writeTypedList(getAllData());
    }

    public static final Creator<RawContact> CREATOR = new Creator<RawContact>() {
        @Override
        public RawContact createFromParcel(Parcel in) {
            RawContact rawContact = new RawContact(in.readLong(), in.readInt() != 0);
            for (DataField field : in.createTypedArrayList(DataField.CREATOR)) {
                rawContact.addData(field);
            }
            return rawContact;
        }

        @Override
        public RawContact[] newArray(int size) {
            return new RawContact[size];
        }
    };
}
