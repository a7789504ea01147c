/*
 * Drives ContactEditActivity end to end against a ContactsProvider: a contact named "Anna " plus
 * one emoji is inserted, the editor opens on it, emoji are tapped or deleted through touch events
 * sent to the real views, and leaving the editor starts ContactSaveService, which writes the name
 * back. Each test then polls the provider's display name. Native graphics and fixed screen
 * qualifiers give the views real sizes, so cell centres and picker offsets can be computed from
 * layout. Main-looper time moves only in explicit idle steps, so long presses and the delete
 * repeat happen at known times.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.contacts.ContactSaveService;
import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.emoji.EmojiCategory;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.EmojiNode;
import com.talbevel.contacts.emoji.EmojiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactEditActivityTest {
    private Application app;
    /**
     * Aggregate contact id the raw contact was joined to; used both for the editor's URI and to
     * read the saved name back.
     */
    private long contactId;
    /**
     * The structured-name data row, kept so a test can rewrite the starting name before opening
     * the editor.
     */
    private Uri nameUri;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the provider is used, since the editor reads and
        // writes contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(providers.ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.STARRED, 0);
        // The raw contact comes first; its id links the name data row below to it.
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // The starting name is "Anna " followed by one emoji written as a surrogate pair.
        name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Anna \uD83D\uDE00");
        nameUri = resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        // No selection is given, so this relies on the raw contact just inserted being the only
        // one and thus the first row.
        Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
        c.moveToFirst();
        contactId = c.getLong(0);
        c.close();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the aggregate's DISPLAY_NAME, which the provider derives from the name row the save
     * service writes.
     */
    private String savedName() {
        Cursor c = app.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        c.moveToFirst();
        String name = c.getString(0);
        c.close();
        return name;
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; each call returns a fresh
        // event.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Scrolls the grid so the emoji's column comes first and returns its cell. */
    private static View cellOf(RecyclerView grid, EmojiProvider provider, String code) {
        // Counts emoji across categories in getPages order, so the flat count is the adapter
        // position; e.g. with 40 emoji in the first category, the second emoji of the second
        // category is position 41.
        int position = 0;
        for (EmojiCategory category : provider.getPages()) {
            for (EmojiNode node : category.emojis) {
                if (code.equals(node.code)) {
                    ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    idle(100);
                    return grid.findViewHolderForAdapterPosition(position).itemView;
                }
                position++;
            }
        }
        // An unknown code fails the test rather than tapping a wrong cell.
        throw new AssertionError("no emoji " + code);
    }

    private static void tap(RecyclerView grid, View cell) {
        // getLeft and getTop are relative to the grid, the same frame the events are sent in, so
        // this is the cell's centre in grid coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        // A full second of looper time lets the click's handling and any animation finish before
        // the next step.
        idle(1000);
    }

    /** Opens the editor on the contact and waits until the emoji panel shows its tabs. */
    private ActivityController<ContactEditActivity> openEditor() throws InterruptedException {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        ActivityController<ContactEditActivity> controller = Robolectric.buildActivity(ContactEditActivity.class,
                ContactEditActivity.createIntent(app, uri, String.valueOf(contactId))).setup();
        LinearLayout tabs = (LinearLayout) controller.get().findViewById(R.id.emoji_tabs);
        // The tabs appear only after work needing real time as well as looper time, so each round
        // sleeps 50 ms and runs 100 ms of main-looper tasks, up to 200 rounds.
        for (int i = 0; i < 200 && tabs.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle(100);
        }
        return controller;
    }

    /** Leaves the editor, runs the save it starts and waits for the provider to hold that name. */
    private void leaveAndAwaitName(ActivityController<ContactEditActivity> controller, String expected) throws InterruptedException {
        // Pausing starts the save; Robolectric only records the service intent, so it is fetched
        // and run here by hand with start id 1.
        controller.pause();
        Intent save = shadowOf(app).getNextStartedService();
        assertNotNull("leaving the editor saves the name", save);
        Robolectric.buildService(ContactSaveService.class, save).create().startCommand(0, 1);
        // Gives the write up to 100 × 50 ms to show in the provider; the final assert then reports
        // whatever name is held.
        for (int i = 0; i < 100 && !expected.equals(savedName()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, savedName());
    }

    @Test
    public void tappedEmojiFromTwoCategoriesAndASkinToneAreSavedIntoTheName() throws Exception {
        ActivityController<ContactEditActivity> controller = openEditor();
        ContactEditActivity activity = controller.get();
        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.emoji_tabs);
        EmojiProvider provider = EmojiManager.getProvider(activity, null);
        // The panel must show exactly one tab per provider category.
        assertEquals("one tab per category", provider.getPages().size(), tabs.getChildCount());
        // The name field shows "Anna " without the starting emoji, yet the saved name below still
        // begins with it.
        assertEquals("Anna ", ((android.widget.TextView) activity.findViewById(R.id.contact_name_text_view)).getText().toString());

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.emoji_list_recycler_view);
        tap(grid, cellOf(grid, provider, "\uD83D\uDE0D"));           // people
        // Child 3 is the food & drink tab; 500 ms lets its switch settle before the pizza cell is
        // looked up.
        tabs.getChildAt(3).performClick();                            // food & drink tab
        idle(500);
        tap(grid, cellOf(grid, provider, "\uD83C\uDF55"));            // pizza

        // long press on the waving hand opens the skin-tone picker; sliding right picks a tone
        View hand = cellOf(grid, provider, "\uD83D\uDC4B");
        float x = hand.getLeft() + hand.getWidth() / 2f;
        float y = hand.getTop() + hand.getHeight() / 2f;
        // A down with no up, then 500 ms of looper time, makes the long press that should show the
        // picker.
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        idle(500);
        View picker = activity.findViewById(R.id.skin_selector_more_container);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Picker left plus its left margin plus 3.5 item widths is the middle of the fourth tone
        // item when items sit side by side; e.g. picker at 20 px, margin 10 px, items 40 px gives
        // 170, inside 150 to 190.
        float toneX = picker.getX() + activity.getResources().getDimensionPixelOffset(R.dimen.emoji_skin_item_margin_left)
                + activity.getResources().getDimensionPixelOffset(R.dimen.emoji_skin_item_size) * 3.5f;
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toneX, y));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toneX, y));
        // Releasing at the same x picks the tone under the finger; the second of 1000 ms lets the
        // insert finish.
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toneX, y));
        idle(1000);

        // Expected: the starting emoji, the two tapped ones, then the hand followed by its tone
        // modifier, all in tap order.
        leaveAndAwaitName(controller, "Anna \uD83D\uDE00\uD83D\uDE0D\uD83C\uDF55\uD83D\uDC4B\uD83C\uDFFD");
    }

    @Test
    public void pressingDeleteAgainBeforeItRepeatsKeepsOneRepeatGoing() throws Exception {
        ContentValues name = new ContentValues();
        // Four emoji after "Anna " to start, so the deletes below can be counted.
        name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Anna \uD83D\uDE00\uD83D\uDE0D\uD83C\uDF55\uD83D\uDC4B");
        app.getContentResolver().update(nameUri, name, null, null);
        ActivityController<ContactEditActivity> controller = openEditor();

        // each press deletes one emoji; held, it deletes one more 100 ms after the last press
        // (animation frames keep to the clock, so the waits below are the real ones)
        ShadowChoreographer.setPaused(true);
        View delete = controller.get().findViewById(R.id.emoji_delete);
        // First press and release deletes one emoji.
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        idle(50);
        // The second press is held 120 ms, past the 100 ms repeat delay, so it deletes once on
        // press and once more on repeat; with the first press that removes three of the four
        // emoji.
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        idle(120);
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));

        // Only the first emoji is left after three deletes.
        leaveAndAwaitName(controller, "Anna \uD83D\uDE00");
    }
}
