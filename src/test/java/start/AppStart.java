/*
 * Runs the app headless for the start command, reading everything from system properties:
 * app.contacts seeds the provider, app.args picks the first Activity and its extras, app.seconds
 * sets the first wait, and app.script lists the steps. A stack of ActivityControllers plays the
 * back stack. launch pushes onto it, and idle calls follow every 100 ms to start what the app
 * asked for and pop what finished. Each step that acts on the app ends with idle(1) and a
 * screenshot. root() and current() choose what find, printTexts and screenshot look at, so they
 * need at least one launched Activity.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (build/start.sh): runs the app in Robolectric as the launcher does, or the
 * Activity named in app.args with its extras, registers the contacts provider replacement seeded from
 * app.contacts, runs the steps of app.script, prints each Activity, Intent and notification reached
 * and saves a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Source of the resolver, resources, package manager and the records of started activities and
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Top of the stack is the front Activity; launch pushes, follow pops finishing ones, and
     * relaunch empties it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Output folder for the PNGs; created in run before the first launch takes a screenshot.
     */
    private final File screens = new File("target/screens");
    /**
     * Counter for the two-digit file prefix, so screens sort in the order they were taken.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        // The provider class is loaded by name and registered under ContactsContract.AUTHORITY;
        // seeding below depends on this running first.
        Robolectric.setupContentProvider(Class.forName("providers.ContactsProvider").asSubclass(ContentProvider.class), ContactsContract.AUTHORITY);
        // Contacts and accounts permissions are granted before any Activity starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.GET_ACCOUNTS);
        String contacts = System.getProperty("app.contacts", "");
        // An unset or empty property skips seeding and leaves the provider empty.
        if (!contacts.isEmpty()) seed(new File(contacts));
        // As on a device: the wall clock reads today, external storage is mounted, and an
        // AsyncTask's background work is done before the run goes on.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screens.mkdirs();
        // Splitting an empty property gives [""], which is why an empty first element means the
        // launcher path; "com.x.Foo id:int=3 name=Ann" starts com.x.Foo with an int extra id=3 and
        // a string extra name=Ann.
        String[] args = System.getProperty("app.args", "").trim().split("\\s+");
        if (args[0].isEmpty()) {
            launch(launcherIntent());
        } else {
            Intent intent = new Intent().setClassName(app, args[0]);
            for (int i = 1; i < args.length; i++) putExtra(intent, args[i]);
            launch(intent);
        }
        // The first Activity gets three seconds by default to settle before any step runs.
        idle(Double.parseDouble(System.getProperty("app.seconds", "3")));
        // Steps are split on ';' and trimmed; blank ones are skipped, so a trailing ';' is
        // harmless.
        for (String step : System.getProperty("app.script", "").split(";")) {
            if (!step.trim().isEmpty()) step(step.trim());
        }
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Only the first '=' splits the argument, so "q=a=b" gives key q and value "a=b"; an argument
     * without '=' makes substring throw. The suffix picks the type: "n:long=5" becomes a long
     * extra "n", 5 being the length of ":long" and ":bool" and 4 that of ":int".
     */
    private static void putExtra(Intent intent, String arg) {
        int eq = arg.indexOf('=');
        String key = arg.substring(0, eq), value = arg.substring(eq + 1);
        if (key.endsWith(":int")) intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
        else if (key.endsWith(":long")) intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
        else if (key.endsWith(":bool")) intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
        else intent.putExtra(key, value);
    }

    /** One contact a line: name|phone|starred (0 or 1)|birthday (yyyy-MM-dd), the last three optional. */
    private void seed(File file) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // A comment needs '#' as the very first character; an indented '#' line is read as a
            // contact.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // String.split drops trailing empty fields, so "Ann|" yields one field, while "Ann||1"
            // keeps an empty phone and marks the contact starred.
            String[] fields = line.split("\\|");
            ContentValues raw = new ContentValues();
            // Only a third field that trims to exactly "1" stars the contact; anything else, or no
            // third field, leaves it unstarred.
            raw.put(ContactsContract.RawContacts.STARRED, fields.length > 2 && "1".equals(fields[2].trim()) ? 1 : 0);
            // The raw contact comes first because its id ties the name, phone and birthday rows to
            // it.
            long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
            insertData(resolver, rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fields[0].trim());
            if (fields.length > 1 && !fields[1].trim().isEmpty()) {
                insertData(resolver, rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, fields[1].trim());
            }
            if (fields.length > 3 && !fields[3].trim().isEmpty()) {
                insertData(resolver, rawId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Event.START_DATE, fields[3].trim());
            }
            // Prints the raw id, so script output can refer to a seeded contact.
            System.out.println("CONTACT " + fields[0].trim() + " raw_contact_id=" + rawId);
        }
    }

    /**
     * Reads the aggregated contacts table, so it shows what the provider built from the raw
     * contacts, with starred ones marked.
     */
    private static void printContacts(ContentResolver resolver) {
        try (android.database.Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED}, null, null, null)) {
            while (c.moveToNext()) System.out.println("CONTACT " + c.getString(0) + (c.getInt(1) == 1 ? " (starred)" : ""));
        }
    }

    /**
     * Adds TYPE only for the birthday and phone kinds; a name row gets just its one column.
     */
    private static void insertData(ContentResolver resolver, long rawId, String mimeType, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(column, value);
        if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * The old top is paused and stopped before the new one is built, as when a new screen covers
     * it; setup() then creates, starts and resumes the new one.
     */
    private void launch(Intent intent) {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        stack.push(controller);
        System.out.println("ACTIVITY " + controller.get().getClass().getName() + extras(intent));
        // Idling before the screenshot lets layout and posted work finish, so the PNG shows the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives a string like " extras={id=3 name=Ann }" for the ACTIVITY line, or nothing when there
     * are no extras.
     */
    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return "";
        StringBuilder sb = new StringBuilder(" extras={");
        for (String key : extras.keySet()) sb.append(key).append('=').append(extras.get(key)).append(' ');
        return sb.append('}').toString();
    }

    /** Lets the main looper run for the given seconds, following each Activity the app starts. */
    private void idle(double seconds) {
        // Time advances in 100 ms slices, checking after each; 0.25 seconds runs three slices (0,
        // 100, 200), so waits round up to the next 100 ms.
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
    }

    /**
     * Order matters here: services are run first, then started activities are launched, and only
     * then is the stack popped, so an Activity that starts another and finishes in the same slice
     * still leaves its successor on the stack.
     */
    private void follow() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("SERVICE " + describe(service));
            try {
                Class<? extends android.app.Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class);
                // Each started service is built fresh, created and given one start command with
                // flags 0 and start id 1; it is not stopped afterwards.
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent next;
        // Launching can record further starts, which this loop picks up before it ends.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            // Only activities in the app's own package are launched; intents for other apps, or
            // with no component, are printed as INTENT and dropped.
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                // Explicit in-package starts without an action are already shown by launch's
                // ACTIVITY line, so only those with an action also print INTENT.
                if (next.getAction() != null) System.out.println("INTENT " + describe(next));
                launch(next);
            } else {
                System.out.println("INTENT " + describe(next));
            }
        }
        // Loops because the Activity uncovered by a pop may itself be finishing.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Activity finished = done.get();
            done.pause().stop().destroy();
            System.out.println("FINISHED " + finished.getClass().getName());
            if (!stack.isEmpty()) {
                Activity previous = stack.peek().get();
                // Peeks, rather than takes, the request the previous Activity made with
                // startActivityForResult, if any.
                Intent started = shadowOf(previous).peekNextStartedActivityForResult() == null ? null : shadowOf(previous).peekNextStartedActivityForResult().intent;
                if (started != null) {
                    // Hands the finished Activity's result code and data to the caller, as if the
                    // system returned it.
                    shadowOf(previous).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                // The caller comes back through restart and resume, matching the pause and stop it
                // got in launch.
                stack.peek().restart().resume();
                System.out.println("ACTIVITY " + previous.getClass().getName() + " (back)");
                screenshot();
            }
        }
    }

    /**
     * Builds the one-line form used by INTENT, SERVICE, ALARM and NOTIFICATION output, showing
     * only the parts that are set.
     */
    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append("action=").append(intent.getAction());
        if (intent.getData() != null) sb.append(" data=").append(intent.getData());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) sb.append(" component=").append(intent.getComponent().getClassName());
        if (intent.getPackage() != null) sb.append(" package=").append(intent.getPackage());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser's wrapped intent is described recursively, and its key is skipped below so it
        // is not printed twice.
        if (inner != null) sb.append(" chooser-of=[").append(describe(inner)).append(']');
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!Intent.EXTRA_INTENT.equals(key)) sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }

    /**
     * Assumes at least one launched Activity; with an empty stack peek returns null.
     */
    private Activity current() {
        return stack.peek().get();
    }

    /**
     * A showing dialog wins over the Activity, so steps, text dumps and screenshots act on the
     * dialog while it is up.
     */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    /**
     * The id is looked up by resource name in the app's package. The search tries the current root
     * first and then the Activity's own views, so a view behind an open dialog can still be found.
     * When neither has it, the error names the screen.
     */
    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = root().findViewById(id);
        if (view == null) view = current().findViewById(id);
        if (view == null) throw new IllegalStateException("no view " + idName + " on " + current().getClass().getSimpleName());
        return view;
    }

    /**
     * Steps, separated by ';': click:ID, item:ID:POSITION (list row), child:ID:INDEX[:INDEX...] (clicks a
     * child, or a child's child), cover (the front screen is covered by another window and comes back),
     * touch:ID:INDEX (taps a child by touch events), scroll:ID:POSITION (scrolls a list to that row),
     * page:ID:N (turns a ViewPager), text:ID=TEXT, back, wait:SECONDS,
     * texts (prints the visible texts), broadcast:ACTION, alarms (fires every scheduled alarm),
     * notifications (prints them), tap (sends the newest notification's content intent), relaunch,
     * contacts (prints the provider's contacts), log:TAG (prints the app's log lines under that tag),
     * shot (saves a PNG).
     */
    private void step(String step) throws Exception {
        System.out.println("STEP " + step);
        // Everything after the first ':' is the argument, so "item:list:3" becomes step "item"
        // with argument "list:3".
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
            case "click": find(arg).performClick(); break;
            case "item": {
                String[] parts = arg.split(":");
                AbsListView list = (AbsListView) find(parts[0]);
                int position = Integer.parseInt(parts[1]);
                // A fresh row view is built for the click, and the adapter's own id for that
                // position is passed along, as a real tap would.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
                break;
            }
            // Only moves the selection; no click is made.
            case "scroll": ((AbsListView) find(arg.split(":")[0])).setSelection(Integer.parseInt(arg.split(":")[1])); break;
            case "page": {
                String[] parts = arg.split(":");
                ((android.support.v4.view.ViewPager) find(parts[0])).setCurrentItem(Integer.parseInt(parts[1]));
                break;
            }
            case "child": {
                String[] parts = arg.split(":");
                View view = find(parts[0]);
                // Each further index goes one level down: "child:menu:2:0" clicks the first child
                // of the third child of menu.
                for (int i = 1; i < parts.length; i++) view = ((ViewGroup) view).getChildAt(Integer.parseInt(parts[i]));
                view.performClick();
                break;
            }
            // Takes the front Activity through pause, stop, restart and resume without starting
            // anything else.
            case "cover": stack.peek().pause().stop().restart().resume(); break;
            case "touch": {
                String[] parts = arg.split(":");
                ViewGroup group = (ViewGroup) find(parts[0]);
                View child = group.getChildAt(Integer.parseInt(parts[1]));
                // The child's centre in the group's coordinates, corrected for scrolling; with
                // left 100, width 50 and scrollX 20, x = 100 - 20 + 25 = 105.
                float x = child.getLeft() - group.getScrollX() + child.getWidth() / 2f, y = child.getTop() - group.getScrollY() + child.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                group.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event is stamped 50 ms after the down, so the pair reads as a short tap.
                group.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            // Splits at the first '=', so "text:search=a=b" sets "a=b".
            case "text": ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1)); break;
            // Back goes to a showing dialog first, otherwise to the front Activity.
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                else current().onBackPressed();
                break;
            }
            // Steps that only wait or print return here, skipping the extra second of idling and
            // the screenshot that other steps get.
            case "wait": idle(Double.parseDouble(arg)); return;
            case "texts": printTexts(root(), ""); return;
            // The broadcast is limited to the app's own package.
            case "broadcast": app.sendBroadcast(new Intent(arg).setPackage(app.getPackageName())); break;
            case "alarms": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // Alarms fire in list order, each at once regardless of its trigger time,
                    // which is only printed.
                    System.out.println("ALARM at " + new java.util.Date(alarm.getTriggerAtMs()) + " " + describe(shadowOf(alarm.operation).getSavedIntent()));
                    alarm.operation.send();
                    // Two seconds after each alarm lets its receiver's work run before the next
                    // one.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                }
                break;
            }
            case "notifications": {
                for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    System.out.println("NOTIFICATION title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + (n.contentIntent == null ? "" : " tap=[" + describe(shadowOf(n.contentIntent).getSavedIntent()) + "]"));
                }
                return;
            }
            case "tap": {
                java.util.List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
                // The newest notification is taken to be the last one in the list; with none
                // posted, get(-1) throws.
                PendingIntent content = all.get(all.size() - 1).contentIntent;
                content.send();
                break;
            }
            case "relaunch": {
                while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
                shadowOf(app).clearNextStartedActivities();
                launch(launcherIntent());
                break;
            }
            case "shot": screenshot(); return;
            case "contacts": printContacts(app.getContentResolver()); return;
            case "log":
                for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(arg)) System.out.println("LOG " + arg + ": " + item.msg);
                return;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        // After an action, one second of idling lets follow pick up any Activity it started before
        // the screenshot.
        idle(1);
        screenshot();
    }

    private static void printTexts(View view, String indent) {
        // Hidden or gone views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Labels each text with its view's resource id name, or with the class name when the
            // view has no id.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
            System.out.println("TEXT " + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent + " ");
        }
    }

    /**
     * Nothing is saved before the first launch or while the root has not been laid out yet (zero
     * width or height).
     */
    private void screenshot() {
        if (stack.isEmpty()) return;
        View root = root();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Names files like "03-MainActivity.png", using the front Activity even when a dialog is
        // the view drawn.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, current().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Each saved file's path is printed as a SCREEN line.
        System.out.println("SCREEN " + file.getPath());
    }
}
