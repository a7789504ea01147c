/*
 * Reads one contact on a background thread in three queries: the contact row through lookupUri,
 * its raw contacts by contact id, then every Data row of the contact, each attached to its raw
 * contact. The result is cached in contact: deliverResult stores it and passes it on only while
 * the loader is started, onStartLoading redelivers the cache and reloads when there is none or the
 * content changed, and onReset drops it. An empty contact query gives a not-found result, and any
 * exception gives an error result.
 */
package contactdata;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

/**
 * Loads one contact, named by a lookup or contact URI, with its raw contacts and all their data
 * rows, off the main thread.
 */
public class ContactLoader extends AsyncTaskLoader<ContactInfo> {

    private static final String TAG = "ContactLoader";

    /**
     * Read by position in loadInBackground (0 _ID, 1 LOOKUP_KEY, 2 DISPLAY_NAME, 3
     * DISPLAY_NAME_SOURCE, 4 PHOTO_ID); a reorder needs those indexes changed.
     */
    private static final String[] CONTACT_PROJECTION = {
            Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
            Contacts.DISPLAY_NAME_SOURCE, Contacts.PHOTO_ID
    };

    private final Uri lookupUri;
    /**
     * Last delivered result, kept for redelivery after a stop and restart.
     */
    private ContactInfo contact;

    /**
     * The flags keep the caller's signature; this loader does none of those extras: the editor
     * reads the group titles itself, and no invitable accounts, view notification or formatted
     * phone numbers are needed.
     */
    public ContactLoader(Context context, Uri lookupUri, boolean loadGroupMetaData,
            boolean loadInvitableAccountTypes, boolean postViewNotification,
            boolean computeFormattedPhoneNumber) {
        super(context);
        this.lookupUri = lookupUri;
    }

    public Uri getLookupUri() {
        return lookupUri;
    }

    @Override
    public ContactInfo loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(lookupUri, CONTACT_PROJECTION, null, null, null);
            // A null cursor or a contact with no row both count as not found.
            if (cursor == null || !cursor.moveToFirst()) {
                return ContactInfo.notFound();
            }
            long contactId = cursor.getLong(0);
            String lookupKey = cursor.getString(1);
            String displayName = cursor.getString(2);
            int displayNameSource = cursor.getInt(3);
            // A contact without a photo has a null PHOTO_ID; 0 means no photo, matching the check
            // in ContactInfo.
            long photoId = cursor.isNull(4) ? 0 : cursor.getLong(4);
            // Closed here because the variable is reused; the finally block closes only the last
            // cursor it holds.
            cursor.close();

            RawContactList rawContacts = new RawContactList();
            cursor = resolver.query(RawContacts.CONTENT_URI,
                    new String[]{RawContacts._ID, RawContacts.ACCOUNT_TYPE},
                    RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)},
                    RawContacts._ID);
            while (cursor != null && cursor.moveToNext()) {
                rawContacts.add(new RawContact(cursor.getLong(0), isEditable(cursor.getString(1))));
            }
            if (cursor != null) {
                cursor.close();
            }

            // A null projection returns all columns, which dataValues and the lookups by column
            // name rely on.
            cursor = resolver.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)}, Data.RAW_CONTACT_ID + ", " + Data._ID);
            while (cursor != null && cursor.moveToNext()) {
                long rawContactId = cursor.getLong(cursor.getColumnIndexOrThrow(Data.RAW_CONTACT_ID));
                // A row whose raw contact was missing from the earlier query matches none and is
                // dropped.
                for (RawContact rawContact : rawContacts) {
                    if (rawContact.getRawContactId() == rawContactId) {
                        rawContact.addData(new DataField(
                                cursor.getLong(cursor.getColumnIndexOrThrow(Data._ID)),
                                cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE)),
                                dataValues(cursor)));
                    }
                }
            }
            return new ContactInfo(lookupKey, displayName, displayNameSource, photoId, rawContacts);
        } catch (Exception e) {
            Log.e(TAG, "Error loading the contact: " + lookupUri, e);
            return ContactInfo.error();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The row's DATA1..DATA15 values. */
    private static ContentValues dataValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 1; i <= 15; i++) {
            String column = "data" + i;
            int index = cursor.getColumnIndex(column);
            // A column absent from the cursor is left out rather than stored as null.
            if (index < 0) {
                continue;
            }
            // Blobs stay bytes, which ContactInfo reads back with getAsByteArray; integer and
            // float columns are stored as their strings.
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(column);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(index));
                    break;
                default:
                    values.put(column, cursor.getString(index));
            }
        }
        return values;
    }

    /**
     * Local raw contacts (no account type) are editable; an account's raw contacts are read-only
     * when the account's contacts sync adapter does not upload changes.
     */
    private static boolean isEditable(String accountType) {
        // A null or empty account type means a local raw contact.
        if (TextUtils.isEmpty(accountType)) {
            return true;
        }
        // Only the contacts authority's adapter counts; an account type with no such adapter is
        // treated as editable.
        for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
            if (ContactsContract.AUTHORITY.equals(type.authority) && accountType.equals(type.accountType)) {
                return type.supportsUploading();
            }
        }
        return true;
    }

    @Override
    public void deliverResult(ContactInfo result) {
        contact = result;
        // While stopped, the result is only cached, and it goes out at the next onStartLoading.
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (contact != null) {
            deliverResult(contact);
        }
        // A cached result shows at once and is reloaded only if the content changed meanwhile.
        if (takeContentChanged() || contact == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A load running when the loader stops is cancelled; onStartLoading starts a new one if
        // nothing is cached.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        cancelLoad();
        // Dropping the cache makes the next start load afresh.
        contact = null;
    }
}
