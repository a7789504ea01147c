/*
 * Runs ContactLoader and ContactSaveService against a ContactsProvider registered with
 * Robolectric. The first test gives a name an emoji suffix, saves it, and checks the split name
 * columns and the result the calling activity receives in onNewIntent. The second makes the save
 * fail and checks that this is reported. setUp inserts one raw contact with a structured name and
 * keeps its lookup URI. load reads the contact back through ContactLoader, so each assertion sees
 * what the provider actually stores. The service's onHandleIntent runs on the test thread, and the
 * main looper is then idled so that work queued there runs before the callback is inspected.
 */
package com.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import contactdata.ContactInfo;
import contactdata.ContactLoader;
import contactdata.DataField;
import contactdata.RawContact;
import emojiname.EmojiNameParser;

/** Loading a contact and saving its name with emoji back through ContactSaveService. */
@RunWith(RobolectricTestRunner.class)
public class ContactSaveServiceTest {

    /** Takes the save result the way the editor does, in onNewIntent. */
    public static class CallbackActivity extends ContactsActivity {
        /**
         * Stays null until an intent reaches onNewIntent, which is how the tests tell whether the
         * service answered.
         */
        Intent result;

        @Override
        protected void onNewIntent(Intent intent) {
            result = intent;
        }
    }

    private ContentResolver resolver;
    private Uri lookupUri;

    @Before
    public void setUp() {
        // Registers a fresh provider under the contacts authority, so each test starts from an
        // address book holding only the contact inserted below.
        Robolectric.setupContentProvider(providers.ContactsProvider.class, ContactsContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An empty ContentValues is enough to create the raw contact row, and parseId reads its id
        // from the returned URI.
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Anna Lee");
        name.put(StructuredName.GIVEN_NAME, "Anna");
        name.put(StructuredName.FAMILY_NAME, "Lee");
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        // ContactLoader takes the contact's lookup URI, which is built from the raw contact's URI.
        lookupUri = ContactsContract.RawContacts.getContactLookupUri(resolver,
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId));
    }

    private ContactInfo load() {
        // loadInBackground is called directly rather than through a loader manager, so the contact
        // is ready when it returns.
        return new ContactLoader(RuntimeEnvironment.getApplication(), lookupUri, true, false, true, true)
                .loadInBackground();
    }

    @Test
    public void savesTheNameWithEmojiAndCallsTheLiveActivityBack() {
        ContactInfo contact = load();
        assertEquals("Anna Lee", contact.getDisplayName());
        RawContact raw = contact.getRawContacts().get(0);
        assertTrue(raw.isEditable());
        DataField name = raw.getDataList(StructuredName.CONTENT_ITEM_TYPE).get(0);
        // The parser turns the display name with its trailing emoji into column values, which are
        // copied onto the name row. The later query shows the emoji ends up in the family name
        // while the given name stays "Anna".
        Map<String, String> columns = EmojiNameParser.parse(RuntimeEnvironment.getApplication(), "Anna Lee \uD83D\uDE00");
        for (String column : columns.keySet()) {
            name.putValue(column, columns.get(column));
        }
        CallbackActivity callback = Robolectric.buildActivity(CallbackActivity.class).setup().get();

        // The callback activity class and the action name tell the service where to send its
        // result. The same action comes back on the result intent.
        Intent save = ContactSaveService.createSaveContactIntent(callback, contact.getRawContacts(), "", 0, false,
                CallbackActivity.class, "ACTION_SAVE_SUFFIX_EMOJI", null, false);
        Robolectric.buildService(ContactSaveService.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();

        // Reloading checks the saved display name, and the raw query then checks the given and
        // family name columns themselves.
        assertEquals("Anna Lee \uD83D\uDE00", load().getDisplayName());
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{StructuredName.CONTENT_ITEM_TYPE}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Anna", c.getString(0));
        assertEquals("Lee \uD83D\uDE00", c.getString(1));
        c.close();
        // A non-null result with the echoed action and saveSucceeded true shows the live activity
        // was called back.
        assertNotNull(callback.result);
        assertEquals("ACTION_SAVE_SUFFIX_EMOJI", callback.result.getAction());
        assertTrue(callback.result.getBooleanExtra("saveSucceeded", false));
    }

    @Test
    public void reportsAFailedSaveAndAMissingContact() {
        ContactInfo contact = load();
        // Only the display name is edited on the loaded copy, before the provider is replaced.
        contact.getRawContacts().get(0).getDataList(StructuredName.CONTENT_ITEM_TYPE).get(0)
                .putValue(StructuredName.DISPLAY_NAME, "Anna \uD83D\uDE00");
        CallbackActivity callback = Robolectric.buildActivity(CallbackActivity.class).setup().get();
        // A new, empty address book: the contact's rows are gone when the save runs.
        Robolectric.setupContentProvider(providers.ContactsProvider.class, ContactsContract.AUTHORITY);

        // This intent refers to raw contacts that do not exist in the replacement provider.
        Intent save = ContactSaveService.createSaveContactIntent(callback, contact.getRawContacts(), "", 0, false,
                CallbackActivity.class, "ACTION_SAVE_SUFFIX_EMOJI", null, false);
        Robolectric.buildService(ContactSaveService.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();

        // With true as the default, a missing extra would fail this check, so only an explicit
        // false passes.
        assertFalse(callback.result.getBooleanExtra("saveSucceeded", true));
        // The old lookup URI now resolves to no contact at all.
        assertTrue(load().isNotFound());
    }
}
