/*
 * Holds one result of ContactLoader: either a loaded contact with its name, lookup key, photo id
 * and raw contacts, or an empty error or not-found marker. Loaded results come from the
 * package-private constructor. error() and notFound() give markers whose raw contact list is empty
 * rather than null, so callers can iterate it without a check. getPhotoBinaryData finds the photo
 * by matching photoId against the ids of the Photo rows in each raw contact.
 */
package contactdata;

import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.DisplayNameSources;

import java.util.List;

/**
 * A contact as ContactLoader delivers it: its name, photo and raw contacts, or the error or
 * not-found state of the load.
 */
public class ContactInfo {

    /**
     * Each instance has exactly one state; only LOADED carries data.
     */
    private enum Status { LOADED, ERROR, NOT_FOUND }

    private final Status status;
    private final String lookupKey;
    private final String displayName;
    private final int displayNameSource;
    private final long photoId;
    private final RawContactList rawContacts;

    ContactInfo(String lookupKey, String displayName, int displayNameSource,
            long photoId, RawContactList rawContacts) {
        // Always LOADED; the markers come only from the static factories.
        this(Status.LOADED, lookupKey, displayName, displayNameSource, photoId, rawContacts);
    }

    private ContactInfo(Status status, String lookupKey, String displayName,
            int displayNameSource, long photoId, RawContactList rawContacts) {
        this.status = status;
        this.lookupKey = lookupKey;
        this.displayName = displayName;
        this.displayNameSource = displayNameSource;
        this.photoId = photoId;
        this.rawContacts = rawContacts;
    }

    static ContactInfo error() {
        // Key and name are null and photoId is 0, so getPhotoBinaryData returns null for a marker.
        return new ContactInfo(Status.ERROR, null, null, 0, 0, new RawContactList());
    }

    static ContactInfo notFound() {
        return new ContactInfo(Status.NOT_FOUND, null, null, 0, 0, new RawContactList());
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    public boolean isNotFound() {
        return status == Status.NOT_FOUND;
    }

    /** True when the contact is named after its organization. */
    public boolean isBusiness() {
        return displayNameSource == DisplayNameSources.ORGANIZATION;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public RawContactList getRawContacts() {
        return rawContacts;
    }

    /** The bytes of the contact's photo (the Photo row its photo_id names), or null. */
    public byte[] getPhotoBinaryData() {
        // 0 is also what the loader stores when PHOTO_ID is null.
        if (photoId == 0) {
            return null;
        }
        for (RawContact rawContact : rawContacts) {
            // Only Photo rows are searched; a raw contact without any gives null and is skipped.
            List<DataField> photos = rawContact.getDataList(Photo.CONTENT_ITEM_TYPE);
            if (photos != null) {
                for (DataField photo : photos) {
                    // Data row ids are unique, so at most one row across all raw contacts can
                    // match.
                    if (photo.getId() == photoId) {
                        return photo.getValues().getAsByteArray(Photo.PHOTO);
                    }
                }
            }
        }
        return null;
    }
}
