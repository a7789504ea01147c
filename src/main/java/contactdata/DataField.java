package contactdata;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One data row of a raw contact (a name, a phone number, ...): the values it was loaded with and
 * the values changed since, which ContactSaveService writes back.
 */
public class DataField implements Parcelable {

    private final long id;
    private final String mimeType;
    private final ContentValues values;
    private final ContentValues changes;

    DataField(long id, String mimeType, ContentValues values) {
        this(id, mimeType, values, new ContentValues());
    }

    private DataField(long id, String mimeType, ContentValues values, ContentValues changes) {
        this.id = id;
        this.mimeType = mimeType;
        this.values = values;
        this.changes = changes;
    }

    public void putValue(String column, String value) {
        changes.put(column, value);
    }

    /** The row's id in ContactsContract.Data. */
    public long getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The loaded values with the changes laid over them. */
    public ContentValues getValues() {
        ContentValues merged = new ContentValues(values);
        merged.putAll(changes);
        return merged;
    }

    /** The values changed since loading; empty when nothing changed. */
    public ContentValues getChanges() {
        return changes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(values, flags);
        dest.writeParcelable(changes, flags);
    }

    public static final Creator<DataField> CREATOR = new Creator<DataField>() {
        @Override
        public DataField createFromParcel(Parcel in) {
            return new DataField(in.readLong(), in.readString(),
                    (ContentValues) in.readParcelable(ContentValues.class.getClassLoader()),
                    (ContentValues) in.readParcelable(ContentValues.class.getClassLoader()));
        }

        @Override
        public DataField[] newArray(int size) {
            return new DataField[size];
        }
    };
}
