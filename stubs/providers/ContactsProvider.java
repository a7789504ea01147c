// Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
// lacks: a small SQLite-backed ContentProvider with the URIs, columns and writes the app uses.
// One contact per raw contact (no aggregation). A contact's display name follows its
// StructuredName row (else its first phone number); sort_key and the address-book index extras
// are computed here. Tests and the start command register it with
// Robolectric.setupContentProvider(providers.ContactsProvider.class, "com.android.contacts");
// the app's manifest never names it.
package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.DisplayNameSources;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_FILTER = 3;
    private static final int CONTACTS_LOOKUP_ID = 5;
    private static final int CONTACTS_STREQUENT = 6;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID_DATA = 12;
    private static final int DATA = 20;
    private static final int DATA_ID = 21;
    private static final int PHONES = 22;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(authority, "contacts/strequent", CONTACTS_STREQUENT);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/#", DATA_ID);
        MATCHER.addURI(authority, "data/phones", PHONES);
    }

    /** Sorts names that do not start with A-Z after Z, where the "#" index section goes. */
    private static final String OTHER_BUCKET_PREFIX = "\uFFFF";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // In memory: each registration starts with an empty address book.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, display_name_alt TEXT, display_name_source INTEGER NOT NULL DEFAULT 0,"
                        + " sort_key TEXT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                        + " photo_id INTEGER, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                        + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_name TEXT, account_type TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                        + " data_version INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i);
                }
                db.execSQL(data.append(")").toString());
                // Photos are read by photo_id (the Photo data row); no photo file URIs are served.
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, display_name_alt,"
                        + " display_name_source, sort_key, lookup, starred, photo_id,"
                        + " NULL AS photo_thumb_uri, NULL AS photo_uri,"
                        + " has_phone_number, times_contacted, last_time_contacted, 1 AS in_visible_group,"
                        + " 0 AS is_user_profile, NULL AS contact_presence, NULL AS contact_status,"
                        + " NULL AS snippet FROM contacts");
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type, r.starred AS starred,"
                        + " r.deleted AS deleted, c.display_name AS display_name, c.lookup AS lookup"
                        + " FROM raw_contacts r LEFT JOIN contacts c ON r.contact_id = c._id");
                StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT d._id AS _id,"
                        + " d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                        + " d.is_super_primary AS is_super_primary, d.data_version AS data_version");
                for (int i = 1; i <= 15; i++) {
                    view.append(", d.data").append(i).append(" AS data").append(i);
                }
                view.append(", r.contact_id AS contact_id, r.account_name AS account_name,"
                        + " r.account_type AS account_type, c.display_name AS display_name,"
                        + " c.lookup AS lookup, c.starred AS starred,"
                        + " c.photo_id AS photo_id, c.sort_key AS sort_key"
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                        + " LEFT JOIN contacts c ON r.contact_id = c._id");
                db.execSQL(view.toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_FILTER:
            case CONTACTS_STREQUENT:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            case DATA:
            case RAW_CONTACTS_ID_DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            default:
                return null;
        }
    }

    /** Adds the caller's selection to the URI's own conditions and returns them joined. */
    private static String addSelection(List<String> where, List<String> args, String selection, String[] selectionArgs) {
        if (!TextUtils.isEmpty(selection)) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
        }
        return where.isEmpty() ? null : TextUtils.join(" AND ", where);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACTS_ID:
                table = "view_contacts";
                where.add("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case CONTACTS_FILTER: {
                table = "view_contacts";
                List<String> segments = uri.getPathSegments();
                String filter = segments.size() > 2 ? segments.get(2).trim() : "";
                if (!TextUtils.isEmpty(filter)) {
                    // A name word starting with the filter, or a phone number holding it.
                    where.add("(display_name LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\'"
                            + " OR sort_key LIKE ? ESCAPE '\\' OR _id IN (SELECT r.contact_id FROM data d"
                            + " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE d.mimetype = ? AND d.data1 LIKE ? ESCAPE '\\'))");
                    // Phone rows are matched on their stored text with a plain LIKE, with no
                    // number normalization. The system provider also matches normalized numbers,
                    // and it matches names through its name-lookup data rather than display_name
                    // and sort_key prefixes.
                    String like = filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                    args.add(like + "%");
                    args.add("% " + like + "%");
                    args.add(sortKey(filter) + "%");
                    args.add(Phone.CONTENT_ITEM_TYPE);
                    args.add("%" + like + "%");
                }
                break;
            }
            case CONTACTS_LOOKUP_ID:
                table = "view_contacts";
                where.add("lookup = ? AND _id = ?");
                args.add(uri.getPathSegments().get(2));
                args.add(uri.getLastPathSegment());
                break;
            case CONTACTS_STREQUENT:
                table = "view_contacts";
                where.add("(starred = 1 OR times_contacted > 0)");
                if (sortOrder == null) {
                    sortOrder = "starred DESC, times_contacted DESC, sort_key";
                }
                break;
            case RAW_CONTACTS:
                table = "view_raw_contacts";
                break;
            case RAW_CONTACTS_ID_DATA:
                table = "view_data";
                where.add("raw_contact_id = ?");
                args.add(uri.getPathSegments().get(1));
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                where.add("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case PHONES:
                table = "view_data";
                where.add("mimetype = ?");
                args.add(Phone.CONTENT_ITEM_TYPE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String whereClause = addSelection(where, args, selection, selectionArgs);
        String[] whereArgs = args.toArray(new String[args.size()]);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(table, projection, whereClause, whereArgs, null, null, sortOrder);
        if ("view_contacts".equals(table) && "true".equals(
                uri.getQueryParameter(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX))) {
            cursor.setExtras(buildIndexExtras(db, whereClause, whereArgs, sortOrder));
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /** Index titles (A-Z, then "#") with the number of rows under each, in the query's row order. */
    private Bundle buildIndexExtras(SQLiteDatabase db, String where, String[] args, String sortOrder) {
        List<String> titles = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        Cursor keys = db.query("view_contacts", new String[]{"sort_key"}, where, args, null, null, sortOrder);
        try {
            while (keys.moveToNext()) {
                String key = keys.getString(0);
                char first = TextUtils.isEmpty(key) ? '#' : key.charAt(0);
                // Only the letters A to Z and "#" are produced as titles, whatever the locale. The
                // system provider takes its labels from the locale's alphabetic index.
                String title = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
                int last = titles.size() - 1;
                if (last >= 0 && titles.get(last).equals(title)) {
                    counts.set(last, counts.get(last) + 1);
                } else {
                    titles.add(title);
                    counts.add(1);
                }
            }
        } finally {
            keys.close();
        }
        int[] countArray = new int[counts.size()];
        for (int i = 0; i < countArray.length; i++) {
            countArray[i] = counts.get(i);
        }
        Bundle extras = new Bundle();
        extras.putStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES,
                titles.toArray(new String[titles.size()]));
        extras.putIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS, countArray);
        return extras;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                db.beginTransaction();
                try {
                    ContentValues raw = new ContentValues();
                    copy(values, raw, ContactsContract.RawContacts.ACCOUNT_NAME);
                    copy(values, raw, ContactsContract.RawContacts.ACCOUNT_TYPE);
                    copy(values, raw, ContactsContract.RawContacts.STARRED);
                    // Only account name, account type and starred are kept from the caller's
                    // values, and every other column is dropped. Each new raw contact also gets a
                    // new contact row of its own, with no aggregation.
                    long rawId = db.insertOrThrow("raw_contacts", ContactsContract.RawContacts.ACCOUNT_NAME, raw);
                    ContentValues contact = new ContentValues();
                    contact.put("lookup", "0r" + rawId);
                    long contactId = db.insertOrThrow("contacts", null, contact);
                    ContentValues link = new ContentValues();
                    link.put("contact_id", contactId);
                    db.update("raw_contacts", link, "_id = ?", new String[]{String.valueOf(rawId)});
                    updateContact(db, contactId);
                    db.setTransactionSuccessful();
                    result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
                } finally {
                    db.endTransaction();
                }
                break;
            }
            case DATA: {
                ContentValues row = new ContentValues(values);
                if (!row.containsKey(ContactsContract.Data.RAW_CONTACT_ID)
                        || !row.containsKey(ContactsContract.Data.MIMETYPE)) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                }
                db.beginTransaction();
                try {
                    // The row is stored exactly as given, and nothing is derived for it. The
                    // system provider fills in derived columns, such as a phone row's normalized
                    // number in data4 or a structured name's display name built from its given and
                    // family parts.
                    long id = db.insertOrThrow("data", null, row);
                    updateContactOfRaw(db, row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
                    db.setTransactionSuccessful();
                    result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                } finally {
                    db.endTransaction();
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
        return result;
    }

    /** Updates one data row by id, the only write the app makes, and re-derives its contact. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data/# can be updated here, and every other URI throws
        // UnsupportedOperationException. The system provider also accepts updates on contacts, raw
        // contacts and data selections.
        if (MATCHER.match(uri) != DATA_ID) {
            throw new UnsupportedOperationException("Update not supported on " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        where.add("_id = ?");
        args.add(uri.getLastPathSegment());
        String whereClause = addSelection(where, args, selection, selectionArgs);
        ContentValues row = new ContentValues(values);
        row.remove(ContactsContract.Data._ID);
        int count;
        db.beginTransaction();
        try {
            count = db.update("data", row, whereClause, args.toArray(new String[args.size()]));
            if (count > 0) {
                updateContactOfRaw(db, longOf(db, "SELECT raw_contact_id FROM data WHERE _id = ?",
                        new String[]{uri.getLastPathSegment()}));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws here. The system provider deletes data rows and marks deleted raw
        // contacts in their deleted column.
        throw new UnsupportedOperationException("Delete not supported on " + uri);
    }

    private void updateContactOfRaw(SQLiteDatabase db, long rawContactId) {
        updateContact(db, longOf(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?",
                new String[]{String.valueOf(rawContactId)}));
    }

    /** Derives a contact's columns from its raw contacts' rows. */
    private void updateContact(SQLiteDatabase db, long contactId) {
        String[] id = {String.valueOf(contactId)};
        String name = null;
        String alt = null;
        int source = DisplayNameSources.UNDEFINED;
        // Only a StructuredName row with a non-empty data1 names the contact here, and failing
        // that, the first phone number does. The system provider also builds a structured name's
        // display name from its parts, and it falls back to nickname, organization and email rows
        // as well.
        Cursor c = db.rawQuery("SELECT d.data1, d.data2, d.data3 FROM data d JOIN raw_contacts r"
                + " ON d.raw_contact_id = r._id WHERE r.contact_id = ? AND d.mimetype = ?"
                + " AND d.data1 IS NOT NULL AND d.data1 != '' ORDER BY d.is_super_primary DESC, d._id",
                new String[]{id[0], StructuredName.CONTENT_ITEM_TYPE});
        try {
            if (c.moveToFirst()) {
                name = c.getString(0);
                String given = c.getString(1);
                String family = c.getString(2);
                alt = !TextUtils.isEmpty(family) && !TextUtils.isEmpty(given) ? family + ", " + given : name;
                source = DisplayNameSources.STRUCTURED_NAME;
            }
        } finally {
            c.close();
        }
        long phones = longOf(db, "SELECT COUNT(*) FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = ? AND d.mimetype = ?", new String[]{id[0], Phone.CONTENT_ITEM_TYPE});
        if (name == null && phones > 0) {
            name = stringOf(db, "SELECT d.data1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                    + " WHERE r.contact_id = ? AND d.mimetype = ? ORDER BY d._id", new String[]{id[0], Phone.CONTENT_ITEM_TYPE});
            alt = name;
            source = DisplayNameSources.PHONE;
        }
        long photoId = longOf(db, "SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = ? AND d.mimetype = ? AND d.data15 IS NOT NULL ORDER BY d._id",
                new String[]{id[0], Photo.CONTENT_ITEM_TYPE});
        long starred = longOf(db, "SELECT MAX(starred) FROM raw_contacts WHERE contact_id = ?", id);
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("display_name_alt", alt);
        row.put("display_name_source", source);
        row.put("sort_key", name == null ? null : sortKey(name));
        if (photoId > 0) {
            row.put("photo_id", photoId);
        } else {
            row.putNull("photo_id");
        }
        row.put("has_phone_number", phones > 0 ? 1 : 0);
        row.put("starred", starred > 0 ? 1 : 0);
        db.update("contacts", row, "_id = ?", id);
    }

    /** Upper case without accents; names that do not start with A-Z sort after Z. */
    private static String sortKey(String name) {
        String key = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toUpperCase();
        if (key.isEmpty() || key.charAt(0) < 'A' || key.charAt(0) > 'Z') {
            key = OTHER_BUCKET_PREFIX + key;
        }
        return key;
    }

    private static void copy(ContentValues from, ContentValues to, String key) {
        if (from != null && from.containsKey(key)) {
            Object value = from.get(key);
            if (value == null) {
                to.putNull(key);
            } else if (value instanceof Boolean) {
                to.put(key, (Boolean) value ? 1 : 0);
            } else {
                to.put(key, value.toString());
            }
        }
    }

    private static long longOf(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String stringOf(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
