package com.android.contacts.common.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import adapter.CompositeCursorAdapter;

/**
 * Partitioned contact list adapter with an alphabetical section index (for the letter bar and the
 * rows' section headers) and a pinned header showing the section at the top of the list. The
 * index counts list positions from the first row of the list, through the indexed partition.
 */
public abstract class IndexerListAdapter extends CompositeCursorAdapter implements SectionIndexer {

    /**
     * Where an item sits in its section; {@code sectionHeader} is the section title on a section's
     * first row.
     */
    public static final class Placement {
        public String sectionHeader;
    }

    private static final String[] NO_SECTIONS = new String[0];

    private SectionIndexer indexer;
    private int indexedPartition;
    private boolean sectionHeaderDisplayEnabled = true;
    private boolean pinnedPartitionHeadersEnabled;
    private boolean displayPhotos;
    private final Placement placement = new Placement();

    public IndexerListAdapter(Context context) {
        super(context);
    }

    /** Sets the section index; null removes it. */
    public void setIndexer(SectionIndexer indexer) {
        this.indexer = indexer;
        notifyDataSetChanged();
    }

    /** Sets the last partition the section index covers. */
    public void setIndexedPartition(int partition) {
        this.indexedPartition = partition;
    }

    /**
     * Whether partition header rows stay pinned at the top while their partition scrolls; the
     * contact list's partitions have no header rows, so only the section header is pinned.
     */
    public void setPinnedPartitionHeadersEnabled(boolean enabled) {
        this.pinnedPartitionHeadersEnabled = enabled;
    }

    /** Whether rows show their section's title on the first row of each section. */
    public boolean isSectionHeaderDisplayEnabled() {
        return sectionHeaderDisplayEnabled;
    }

    /** Whether rows show contact photos; kept for subclasses that bind photos. */
    public void setDisplayPhotos(boolean displayPhotos) {
        this.displayPhotos = displayPhotos;
    }

    /**
     * The placement of the item at {@code position} of {@code partition}: its section title when
     * it is the first item of a section, else null.
     */
    public Placement getItemPlacementInList(int partition, int position) {
        placement.sectionHeader = null;
        if (indexer == null || partition > indexedPartition) {
            return placement;
        }
        int listPosition = getPositionForPartition(partition) + position;
        int section = indexer.getSectionForPosition(listPosition);
        if (section >= 0 && indexer.getPositionForSection(section) == listPosition) {
            placement.sectionHeader = (String) indexer.getSections()[section];
        }
        return placement;
    }

    @Override
    public Object[] getSections() {
        return indexer == null ? NO_SECTIONS : indexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer == null ? -1 : indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer == null || getPartitionForPosition(position) > indexedPartition ? -1 : indexer.getSectionForPosition(position);
    }

    /** The pinned section header for a list position: the section title, or null. */
    String getPinnedHeaderTitle(int position) {
        if (!isSectionHeaderDisplayEnabled() || position < 0) {
            return null;
        }
        int section = getSectionForPosition(position);
        return section < 0 ? null : (String) getSections()[section];
    }

    /** Creates the pinned section header view. */
    protected abstract View createPinnedSectionHeaderView(Context context, ViewGroup parent);

    /** Shows {@code title} in the pinned section header view. */
    protected abstract void setPinnedSectionTitle(View view, String title);

    View createPinnedHeaderView(ViewGroup parent) {
        return createPinnedSectionHeaderView(getContext(), parent);
    }

    void bindPinnedHeaderView(View view, String title) {
        setPinnedSectionTitle(view, title);
    }
}
