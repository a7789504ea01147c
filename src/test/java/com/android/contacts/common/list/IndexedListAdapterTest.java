/*
 * Checks IndexerListAdapter through a minimal subclass. Partitions lay their cursor rows out one
 * after another as adapter positions. A section indexer maps sections to positions and gives a
 * title only to the first row of each section. The first test uses two filled partitions and an
 * indexer whose counts cover every row. The second uses empty partitions and no indexer, and
 * checks that a lone header row is disabled and has no item.
 */
package com.android.contacts.common.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Partitions laid one after another, and the section index over them. */
@RunWith(RobolectricTestRunner.class)
public class IndexedListAdapterTest {

    /**
     * Fills in only the abstract hooks, each with a bare View and an empty bind, because the tests
     * read cursors and positions rather than views.
     */
    private static class Adapter extends IndexerListAdapter {
        Adapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent) {
            return new View(context);
        }

        @Override
        protected void bindView(View view, int partition, Cursor cursor, int position) {
        }

        @Override
        protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent) {
            return new View(context);
        }

        @Override
        protected void bindHeaderView(View view, int partition, Cursor cursor) {
        }

        @Override
        protected View createPinnedSectionHeaderView(Context context, ViewGroup parent) {
            // Unlike the other hooks, this one returns a real ContactListPinnedHeaderView.
            return new ContactListPinnedHeaderView(context, null, parent);
        }

        @Override
        protected void setPinnedSectionTitle(View view, String title) {
        }
    }

    private static Cursor names(String... names) {
        // Each row has an _id, which is the name's hash, and a display_name, and rows keep the
        // order they were given in.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name"});
        for (int i = 0; i < names.length; i++) {
            cursor.addRow(new Object[]{names[i].hashCode(), names[i]});
        }
        return cursor;
    }

    @Test
    public void starredThenOthersWithSectionsFromTheTop() {
        Adapter adapter = new Adapter(RuntimeEnvironment.getApplication());
        // The indexer is set on partition 1, yet its counts 1, 2 and 1 add up to all four rows.
        // The assertions below show that the first section starts at position 0, which is
        // partition 0's row.
        adapter.setIndexedPartition(1);
        adapter.addPartition(new DirectoryPartition(false, false));
        adapter.addPartition(new DirectoryPartition(true, false));
        adapter.changeCursor(0, names("Zoe"));
        adapter.changeCursor(1, names("Amy", "Ann", "Bob"));
        adapter.setIndexer(new ContactsSectionIndexer(new String[]{"\u2605", "A", "B"}, new int[]{1, 2, 1}));

        // Zoe from partition 0 comes first, then Amy, Ann and Bob from partition 1. Position 4 is
        // past the end, so its partition is -1.
        assertEquals(4, adapter.getCount());
        assertEquals(0, adapter.getPartitionForPosition(0));
        assertEquals(1, adapter.getPartitionForPosition(1));
        assertEquals(-1, adapter.getPartitionForPosition(4));
        assertEquals("Zoe", ((Cursor) adapter.getItem(0)).getString(1));
        // Position 2 is row 1 of partition 1, Ann. A negative position has no item.
        assertEquals("Ann", ((Cursor) adapter.getItem(2)).getString(1));
        assertNull(adapter.getItem(-1));
        // A partition's count is its own row count, here 1 for partition 0.
        assertEquals(1, adapter.getPartition(0).count);

        assertArrayEquals(new String[]{"\u2605", "A", "B"}, (String[]) adapter.getSections());
        // Section positions add up the counts: section 0 starts at 0, section 1 at 1, and section
        // 2 at 1 + 2 = 3 (Bob). Position 2 (Ann) lies in section 1.
        assertEquals(0, adapter.getPositionForSection(0));
        assertEquals(3, adapter.getPositionForSection(2));
        assertEquals(1, adapter.getSectionForPosition(2));
        // Rows carry their section's title on the section's first row only.
        assertEquals("\u2605", adapter.getItemPlacementInList(0, 0).sectionHeader);
        // getItemPlacementInList takes a partition and a row within it. Row 0 of partition 1 opens
        // section "A", row 1 continues it, and row 2 opens "B".
        assertEquals("A", adapter.getItemPlacementInList(1, 0).sectionHeader);
        assertNull(adapter.getItemPlacementInList(1, 1).sectionHeader);
        assertEquals("B", adapter.getItemPlacementInList(1, 2).sectionHeader);
    }

    @Test
    public void emptyStarredPartitionAndNoIndex() {
        Adapter adapter = new Adapter(RuntimeEnvironment.getApplication());
        adapter.addPartition(new DirectoryPartition(false, false));
        adapter.addPartition(new DirectoryPartition(true, true));
        adapter.changeCursor(0, names());
        adapter.changeCursor(1, names());

        // Only the partition shown when empty keeps its header row.
        assertEquals(1, adapter.getCount());
        // The single row is a header, so it is disabled and has no cursor item.
        assertEquals(false, adapter.isEnabled(0));
        assertNull(adapter.getItem(0));
        // With no indexer, the sections are an empty array and no row gets a section title.
        assertArrayEquals(new String[0], (String[]) adapter.getSections());
        assertNull(adapter.getItemPlacementInList(1, 0).sectionHeader);
    }
}
