/*
 * Drives the main screen's contact lists under Robolectric against an in-memory contacts provider
 * seeded in setUp with four people: one starred and one whose name ends in an emoji. Each test
 * starts MainActivity and picks the all-contacts or emoji-tab list fragment by its argument. It
 * then waits in names() until the fragment's adapter holds the expected number of rows. Rows are
 * read back as "name|section header" strings, so order and section letters are checked together.
 * The remaining tests cover search filtering, the letter-index popup's timing, the editor intent
 * sent on a tap, and the account icon on a reused row.
 */
package com.talbevel.contacts.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.ContactEditActivity;
import com.talbevel.contacts.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.contacts.ContactListAdapter;

/** The contact list on the main screen: partitions, index, emoji tab, search, tap. */
@RunWith(RobolectricTestRunner.class)
public class ContactsListFragmentTest {
    /**
     * The Robolectric application whose content resolver, permissions and started activities every
     * test reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Both contact permissions are granted before any activity is built, so the screens under
        // test start with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Routes ContactsContract.AUTHORITY to providers.ContactsProvider, so the inserts below
        // and the app's own queries reach the same provider.
        Robolectric.setupContentProvider(providers.ContactsProvider.class, ContactsContract.AUTHORITY);
        resolver = app.getContentResolver();
        // Inserted out of order on purpose: the expected order Alice (starred), Bob, Carol, Dan
        // has to come from the list's sorting, not from insertion order.
        add("Dan Evans", false);
        add("Alice Brown", true);
        add("Bob Carter \uD83D\uDE00", false);
        add("Carol Davis", false);
    }

    /**
     * Shortcut for a contact with no account type (null).
     */
    private void add(String name, boolean starred) {
        add(name, starred, null);
    }

    /**
     * Writes the minimum the list needs: a raw contact carrying the starred flag and account type,
     * plus one StructuredName data row.
     */
    private void add(String name, boolean starred, String accountType) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.STARRED, starred ? 1 : 0);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        // The raw contact goes in first because its id, parsed from the returned URI, is what
        // links the name row to it.
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Several list fragments can be attached at once; the one wanted is told apart only by its
     * ARGS_EMOJI_TAB argument, and finding none fails the test.
     */
    private ContactsListFragment list(MainActivity activity, boolean emojiTab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactsListFragment
                    && fragment.getArguments().getBoolean("ARGS_EMOJI_TAB") == emojiTab) {
                return (ContactsListFragment) fragment;
            }
        }
        throw new AssertionError("no list");
    }

    /** The names the list binds, in order; loaders run on their own threads. */
    private List<String> names(ContactsListFragment fragment, int expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // Up to 300 rounds with a 10 ms sleep each, about three seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            // Idling the main looper delivers any loader result that has finished on its
            // background thread.
            shadowOf(Looper.getMainLooper()).idle();
            ContactListAdapter adapter = fragment.adapter;
            // Rows are read only once the adapter exists and its count matches, so a test asking
            // for 1 after a search waits until the filter has applied.
            if (adapter != null && adapter.getCount() == expected) {
                for (int p = 0; p < adapter.getCount(); p++) {
                    View row = adapter.getView(p, null, fragment.listView);
                    // Name and section header are joined with '|' so one string shows both, e.g.
                    // "Carol Davis|C".
                    names.add(((TextView) row.findViewById(R.id.name)).getText().toString()
                            + "|" + ((TextView) row.findViewById(R.id.header_tv)).getText());
                }
                return names;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the list did not load " + expected + " contacts");
    }

    /**
     * setup() takes MainActivity through create, start and resume, so its fragments are attached
     * and their loaders started.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsStarredFirstWithTheLetterIndex() throws Exception {
        ContactsListFragment all = list(start(), false);

        // The emoji name is checked by prefix and suffix only, leaving its exact rendering to the
        // adapter.
        List<String> rows = names(all, 4);

        // The starred contact sorts first and is headed by the starred section's own symbol
        // instead of a letter.
        assertEquals("Alice Brown|\u2605", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("Bob Carter") && rows.get(1).endsWith("|B"));
        assertEquals("Carol Davis|C", rows.get(2));
        assertEquals("Dan Evans|D", rows.get(3));
        // Sections follow the rows, so the index holds exactly the starred symbol plus B, C and D,
        // with no empty letters.
        assertArrayEquals(new String[]{"\u2605", "B", "C", "D"}, (String[]) all.adapter.getSections());
        // Section 2 is "C", whose first row is Carol Davis at position 2.
        assertEquals(2, all.adapter.getPositionForSection(2));
    }

    @Test
    public void emojiTabShowsOnlyNamesEndingInEmoji() throws Exception {
        // The emoji tab is the fragment whose ARGS_EMOJI_TAB is true.
        ContactsListFragment emoji = list(start(), true);

        List<String> rows = names(emoji, 1);

        // Only the one name ending in an emoji survives the tab's filter.
        assertTrue(rows.get(0), rows.get(0).startsWith("Bob Carter"));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        MainActivity activity = start();
        ContactsListFragment all = list(activity, false);
        // Waiting for the full list first means the later count of 1 can only come from the
        // search.
        names(all, 4);

        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("dav");

        // "dav" matches "Carol Davis" but not "Dan Evans", so the match ignores case and finds the
        // text inside the name.
        assertEquals("Carol Davis|C", names(all, 1).get(0));
    }

    /**
     * Dispatches one touch event at the root, then advances the main looper by idleMillis so timed
     * hide animations can run.
     */
    private static void touch(ViewGroup root, int action, float x, float y, long idleMillis) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
    }

    @Test
    public void letterPopupStaysWhileALetterIsHeldAndFadesAfterLifting() throws Exception {
        ContactsListFragment all = list(start(), false);
        names(all, 4);
        ViewGroup root = (ViewGroup) all.getView();
        View letters = root.findViewById(R.id.letter_view);
        // Height of one letter cell in the side index.
        int item = (int) app.getResources().getDimension(R.dimen.letter_single_height);
        float x = letters.getLeft() + letters.getWidth() / 2f;
        // Skips the blank space above the four letters centred in the view, then goes one and a
        // half cells down, the middle of the second letter "B"; for a height of 400 and a cell of
        // 40: (400 - 160) / 2 + 60 = 180, inside the 160 to 200 band.
        float y = (letters.getHeight() - item * 4) / 2 + item * 1.5f;

        touch(root, MotionEvent.ACTION_DOWN, x, y, 0);
        // Lifting starts the popup's fade; only 100 ms pass, so it is still showing at the next
        // touch.
        touch(root, MotionEvent.ACTION_UP, x, y, 100);
        // Touched again while the popup is still fading: it stays as long as the finger is down.
        touch(root, MotionEvent.ACTION_DOWN, x, y, 500);
        // The popup is read after the second touch, so it is the window the letter view is
        // currently showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        // Once the finger lifts, 500 ms is enough for the popup to be gone.
        touch(root, MotionEvent.ACTION_UP, x, y, 500);
        assertFalse(popup.isShowing());
    }

    @Test
    public void tapOpensTheEditorForThatContact() throws Exception {
        MainActivity activity = start();
        ContactsListFragment all = list(activity, false);
        names(all, 4);
        // Drops activities recorded during startup so the next one read is the editor.
        shadowOf(app).clearNextStartedActivities();

        // Position 0 is the ad card at the top of the list.
        all.listView.performItemClick(null, 1, 0);

        // The tap starts ContactEditActivity directly.
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactEditActivity.class.getName(), editor.getComponent().getClassName());
        // Alice is the only starred contact, so this query finds the row whose id and lookup key
        // form the URI the editor must get.
        Cursor alice = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Contacts.STARRED + " = 1", null, null);
        alice.moveToFirst();
        // The editor is opened with the contact's lookup URI, not its plain content URI.
        assertEquals(ContactsContract.Contacts.getLookupUri(alice.getLong(0), alice.getString(1)), editor.getData());
        alice.close();
    }

    @Test
    public void aRecycledRowShowsTheAccountIconOfItsNewContact() throws Exception {
        // A fifth contact with an account type sorts last, at adapter position 4 after Dan at 3.
        add("Eve Foster", false, "com.whatsapp");
        ContactsListFragment all = list(start(), false);
        names(all, 5);

        // Dan Evans has no account, so his row hides the icon; the row is then reused for Eve.
        View row = all.adapter.getView(3, null, all.listView);
        ImageView icon = (ImageView) row.findViewById(R.id.account_type_icon);
        // The icon is set asynchronously, so the looper is idled in 10 ms steps, up to about three
        // seconds, until it is hidden.
        for (int i = 0; i < 300 && icon.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, icon.getVisibility());
        // Passing the same row as convertView makes the adapter rebind it for Eve.
        all.adapter.getView(4, row, all.listView);
        // Waits, in the same way, for the rebound row to show the icon.
        for (int i = 0; i < 300 && icon.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The adapter tags the icon view with the mipmap resource it chose for this account type.
        assertEquals(R.mipmap.app_whatsapp, icon.getTag());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }
}
