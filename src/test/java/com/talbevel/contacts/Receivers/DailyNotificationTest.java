/*
 * Robolectric tests that drive the daily notification through broadcasts and alarms, backed by a
 * Robolectric contacts provider. setUp registers that provider, grants READ_CONTACTS, sets the
 * emulated clock to the host's time, runs AsyncTasks inline and keeps the notification shadow.
 * tearDown restores the default time zone, which one test changes. The helpers insert contacts,
 * filter scheduled alarms by receiver class, fire a PendingIntent and broadcast to AlarmReceiver.
 * Each helper that triggers work idles the main looper so the receivers finish before the
 * assertions run.
 */
package com.talbevel.contacts.Receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.sharing.PrefUtils;
import providers.ContactsProvider;

/** The daily notification: boot, alarms, the once-a-day rule and what it picks. */
@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {
    /**
     * This is captured per test instance, before the test body runs, so tearDown can restore the
     * zone that foodIsChosenByTheHour changes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Registering under the real authority means the app's contact queries and the inserts
        // below reach the same store.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The app reads the host's clock; let it stand at today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // AsyncTask work now runs on the calling thread, so the notification is already posted
        // once a looper idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Inserts a raw contact with the starred flag, then a structured-name data row for it, and
     * returns the aggregated contact id. parseId reads that id from the last path segment of the
     * lookup URI.
     */
    private long addContact(String name, boolean starred) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.STARRED, starred ? 1 : 0);
        long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        return ContentUris.parseId(ContactsContract.RawContacts.getContactLookupUri(app.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId)));
    }

    /**
     * Keeps only the alarms whose PendingIntent targets the given receiver class, in the order the
     * shadow AlarmManager lists them.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // send() delivers the alarm's broadcast, and the idle lets the receiver and anything it
        // posts finish.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification fireAlarmReceiver() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first posted notification, or null if none was posted. The tests expect at
        // most one, because each new day's notification takes the place of the last.
        return notifications.size() == 0 ? null : notifications.getAllNotifications().get(0);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void bootArmsTheAlarmsAndFiringPostsOneNotificationADay() throws Exception {
        long aliceId = addContact("Alice Brown", true);
        // After boot, the only alarm expected is the repeating TimingReceiver one; the
        // AlarmReceiver alarms appear only after it fires.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> timing = alarmsFor(TimingReceiver.class);
        assertEquals(1, timing.size());
        assertEquals(AlarmManager.INTERVAL_DAY, timing.get(0).interval);
        fire(timing.get(0));
        List<ShadowAlarmManager.ScheduledAlarm> hours = alarmsFor(AlarmReceiver.class);
        // Firing the daily alarm schedules three AlarmReceiver alarms.
        assertEquals(3, hours.size());

        fire(hours.get(0));
        assertEquals(1, notifications.size());
        Notification first = notifications.getAllNotifications().get(0);
        String title = text(first, Notification.EXTRA_TITLE);
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Bundle toApp = tap.getBundleExtra("to_app_data");
        // Which pick wins is not fixed, so both branches are checked. A contact pick carries flag
        // 2 plus the contact's id and lookup URI; a food pick carries flag 1 and a meal title.
        if (title.startsWith("Alice Brown")) {
            assertEquals(2, toApp.getInt("notification_to_app_flag"));
            assertEquals(Long.toString(aliceId), toApp.getString("notification_to_emoji_edit_contactId"));
            assertTrue(toApp.getString("notification_to_emoji_edit_contactUri").startsWith(
                    ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString()));
        } else {
            assertEquals(1, toApp.getInt("notification_to_app_flag"));
            assertTrue(title, title.startsWith(app.getString(R.string.notify_food_title_breakfast))
                    || title.startsWith("Lunch") || title.contains("-dinner"));
        }

        // A second alarm on the same day must not post again, so the same Notification object is
        // still the only one.
        fire(hours.get(1));
        assertEquals(1, notifications.size());
        assertSame(first, notifications.getAllNotifications().get(0));
    }

    @Test
    public void noneWithinADayOfUseAndOneEachNewDay() {
        // Last use an hour ago is within a day, so nothing is posted.
        PrefUtils.setLongPref(app, "KEY_LAST_USE_TIME", System.currentTimeMillis() - 60 * 60 * 1000L);
        assertNull(fireAlarmReceiver());

        // Last use 25 hours ago passes the one-day rule, and a second fire on the same day returns
        // the same notification.
        PrefUtils.setLongPref(app, "KEY_LAST_USE_TIME", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Notification first = fireAlarmReceiver();
        assertSame(first, fireAlarmReceiver());

        // Setting KEY_NOTIFY_DAY to a past day makes the next fire count as a new day, and its
        // notification replaces the old one.
        PrefUtils.setStringPref(app, "KEY_NOTIFY_DAY", "2000-01-01");
        Notification next = fireAlarmReceiver();
        assertNotSame(first, next);
        assertEquals(1, notifications.size());
    }

    /** With no contacts every pick falls back to food, chosen by the hour of the day. */
    @Test
    public void foodIsChosenByTheHour() {
        int[] hours = {8, 13, 19};
        String[] contents = {app.getString(R.string.notify_food_content_breakfast),
                app.getString(R.string.notify_food_content_lunch), "food for dinner"};
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        for (int i = 0; i < hours.length; i++) {
            // Picks the GMT offset that makes local time equal the target hour. For example, UTC
            // hour 22 with target 8 gives (8 - 22) % 24 = -14, then +24 = 10, then % 24 = 10, so
            // GMT+10. Offsets above 14 wrap to negative: target 19 at UTC hour 2 gives 17, which
            // is used as GMT-7.
            int offset = ((hours[i] - utcHour) % 24 + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
            // Clearing the notify day lets every pass post a notification despite the once-a-day
            // rule.
            PrefUtils.setStringPref(app, "KEY_NOTIFY_DAY", "");
            Notification n = fireAlarmReceiver();
            assertTrue(text(n, Notification.EXTRA_TEXT), text(n, Notification.EXTRA_TEXT).contains(contents[i]));
        }
        // After the loop, the single notification left is the dinner one, and the part of its
        // title before '-' must name the food in its text.
        String dinnerTitle = text(notifications.getAllNotifications().get(0), Notification.EXTRA_TITLE);
        assertTrue(text(notifications.getAllNotifications().get(0), Notification.EXTRA_TEXT)
                .startsWith("How about " + dinnerTitle.substring(0, dinnerTitle.indexOf('-')) + " food"));
    }

    @Test
    public void contactPicksSkipEmojiNamesAndTheStarredPickTakesOnlyStarred() {
        // Bob is starred, but his name ends in an emoji, so he is skipped. Carol has a plain name
        // but is unstarred.
        addContact("Bob \uD83D\uDE00", true);
        long carolId = addContact("Carol Davis", false);

        // With false, only starred contacts qualify, so no plain starred name means null. With
        // true, any contact qualifies.
        assertNull(ContactNotifier.buildContactBundle(app, false));
        Bundle any = ContactNotifier.buildContactBundle(app, true);
        assertEquals(carolId, any.getLong("EXTRA_CONTACT_ID"));
        assertTrue(any.getString("EXTRA_TITLE").startsWith("Carol Davis"));
        assertEquals(app.getString(R.string.notify_contact), any.getString("EXTRA_CONTENT"));

        // Once a starred contact with a plain name exists, the starred pick returns it.
        long aliceId = addContact("Alice Brown", true);
        assertEquals(aliceId, ContactNotifier.buildContactBundle(app, false).getLong("EXTRA_CONTACT_ID"));
    }
}
