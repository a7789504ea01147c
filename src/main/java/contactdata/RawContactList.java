/*
 * Parcels the list as a typed list, each element written by RawContact's own parceling and read
 * back in the same order by CREATOR.
 */
package contactdata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The raw contacts of one contact; parcelable so it travels in the save Intent.
 */
public class RawContactList extends ArrayList<RawContact> implements Parcelable {

    /**
     * Code outside contactdata cannot create one.
     */
    RawContactList() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
    }

    public static final Creator<RawContactList> CREATOR = new Creator<RawContactList>() {
        @Override
        public RawContactList createFromParcel(Parcel in) {
            RawContactList list = new RawContactList();
            // readTypedList fills the new list in place, in the written order.
            in.readTypedList(list, RawContact.CREATOR);
            return list;
        }

        @Override
        public RawContactList[] newArray(int size) {
            return new RawContactList[size];
        }
    };
}
