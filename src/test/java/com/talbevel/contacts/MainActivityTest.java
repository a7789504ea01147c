/*
 * Tests MainActivity's handling of notification extras, its daily alarm and last-use time, and the
 * gift box, against a registered ContactsProvider with contact permissions granted. startWith
 * builds the activity with an optional "to_app_data" bundle plus the "contact_notify_click"
 * marker, then idles the main looper so posted work runs before the asserts. Results are read from
 * Robolectric's shadows: started activities, scheduled alarms and the latest dialog.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.Receivers.TimingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.sharing.PrefUtils;
import providers.ContactsProvider;

/** The main screen: the notification's intent, the daily alarm, last use, the gift box. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Inserts a raw contact with empty values, then its name row, and returns the aggregate id;
     * the query selects by raw id, so it holds with several contacts present.
     */
    private long addContact(String name) {
        ContentValues raw = new ContentValues();
        long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        Cursor cursor = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID + "=?",
                new String[]{Long.toString(rawId)}, null);
        cursor.moveToFirst();
        long contactId = cursor.getLong(0);
        cursor.close();
        return contactId;
    }

    private MainActivity startWith(Bundle toAppData) {
        Intent intent = new Intent(app, MainActivity.class);
        // Both extras are set only with a bundle, so startWith(null) is a plain launch.
        if (toAppData != null) {
            intent.putExtra("to_app_data", toAppData);
            intent.putExtra("contact_notify_click", "birthday");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void notificationForAContactOpensItsEditor() {
        long contactId = addContact("Ann Lee");
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Bundle toAppData = new Bundle();
        // Flag 2 with the contact's URI and id asks for the editor; the next test's flag 1 with no
        // contact starts nothing.
        toAppData.putInt("notification_to_app_flag", 2);
        toAppData.putString("notification_to_emoji_edit_contactUri", contactUri.toString());
        toAppData.putString("notification_to_emoji_edit_contactId", Long.toString(contactId));

        MainActivity main = startWith(toAppData);

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(contactUri, editor.getData());
        // The click was recorded once and cleared.
        assertEquals("", main.getIntent().getStringExtra("contact_notify_click"));
    }

    @Test
    public void notificationWithoutAContactOnlyOpensTheApp() {
        Bundle toAppData = new Bundle();
        toAppData.putInt("notification_to_app_flag", 1);

        startWith(toAppData);

        // null means no activity was started at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startArmsTheDailyAlarmAndRecordsLastUse() {
        // Taken before starting, so it is a lower bound for the stored last-use time.
        long before = System.currentTimeMillis();
        startWith(null);

        assertTrue(PrefUtils.getLongPref(app, "KEY_LAST_USE_TIME", 0L) >= before);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // A repeating alarm of one day whose PendingIntent targets TimingReceiver.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(TimingReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void giftBoxShowsAndOpensTheRateDialog() {
        MainActivity main = startWith(null);
        View giftBox = main.findViewById(R.id.gift_box);
        // The gift box starts hidden.
        assertEquals(View.GONE, giftBox.getVisibility());

        // A static call shows the box on the running activity.
        MainActivity.showGiftBoxAnimation();
        assertEquals(View.VISIBLE, giftBox.getVisibility());

        giftBox.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The click opens the rate dialog and hides the box again.
        assertEquals(View.GONE, giftBox.getVisibility());
    }
}
