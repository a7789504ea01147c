package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over several cursors, one per partition, shown one after another. A partition can
 * have a header row above its items and can be left out while its cursor is empty.
 */
public abstract class CompositeCursorAdapter extends BaseAdapter {

    /** One partition: its cursor and the number of rows it takes in the list. */
    public static class Partition {
        final boolean showIfEmpty;
        final boolean hasHeader;
        Cursor cursor;
        int idColumnIndex;
        public int count;

        public Partition(boolean showIfEmpty, boolean hasHeader) {
            this.showIfEmpty = showIfEmpty;
            this.hasHeader = hasHeader;
        }
    }

    private final Context context;
    private final List<Partition> partitions = new ArrayList<>();
    private int size;
    private boolean cacheValid = true;

    public CompositeCursorAdapter(Context context) {
        this.context = context;
    }

    /** The Context. */
    public Context getContext() {
        return context;
    }

    /** Adds a partition. */
    public void addPartition(Partition partition) {
        partitions.add(partition);
        invalidate();
        notifyDataSetChanged();
    }

    /** The partition at {@code partitionIndex}. */
    public Partition getPartition(int partitionIndex) {
        return partitions.get(partitionIndex);
    }

    /** Puts a new cursor into a partition and closes the old one. */
    public void changeCursor(int partitionIndex, Cursor cursor) {
        Partition partition = partitions.get(partitionIndex);
        Cursor old = partition.cursor;
        if (old == cursor) {
            return;
        }
        if (old != null && !old.isClosed()) {
            old.close();
        }
        partition.cursor = cursor;
        if (cursor != null) {
            partition.idColumnIndex = cursor.getColumnIndex("_id");
        }
        invalidate();
        notifyDataSetChanged();
    }

    /** The number of partitions. */
    public int getPartitionCount() {
        return partitions.size();
    }

    private void invalidate() {
        cacheValid = false;
    }

    private void ensureCacheValid() {
        if (cacheValid) {
            return;
        }
        size = 0;
        for (Partition partition : partitions) {
            int count = partition.cursor != null ? partition.cursor.getCount() : 0;
            if (partition.hasHeader && (count != 0 || partition.showIfEmpty)) {
                count++;
            }
            partition.count = count;
            size += count;
        }
        cacheValid = true;
    }

    /** The first list position of a partition. */
    public int getPositionForPartition(int partitionIndex) {
        ensureCacheValid();
        int position = 0;
        for (int i = 0; i < partitionIndex; i++) {
            position += partitions.get(i).count;
        }
        return position;
    }

    /** The partition a list position falls in; -1 outside the list. */
    public int getPartitionForPosition(int position) {
        ensureCacheValid();
        int start = 0;
        for (int i = 0; i < partitions.size(); i++) {
            int end = start + partitions.get(i).count;
            if (position >= start && position < end) {
                return i;
            }
            start = end;
        }
        return -1;
    }

    /** The cursor position of a list position inside its partition; -1 for a header row. */
    private int offsetInPartition(int position) {
        int partition = getPartitionForPosition(position);
        int offset = position - getPositionForPartition(partition);
        return partitions.get(partition).hasHeader ? offset - 1 : offset;
    }

    @Override
    public int getCount() {
        ensureCacheValid();
        return size;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (Partition partition : partitions) {
            if (partition.hasHeader) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return getPartitionForPosition(position) >= 0 && offsetInPartition(position) >= 0;
    }

    @Override
    public int getViewTypeCount() {
        return partitions.size() * 2;
    }

    /** Items of partition p are type p; headers are type partitionCount + p. */
    @Override
    public int getItemViewType(int position) {
        int partition = getPartitionForPosition(position);
        return offsetInPartition(position) < 0 ? partitions.size() + partition : partition;
    }

    /** The cursor moved to the item's row; null for a header row or a position outside the list. */
    @Override
    public Object getItem(int position) {
        int partition = getPartitionForPosition(position);
        if (partition < 0) {
            return null;
        }
        int offset = offsetInPartition(position);
        Cursor cursor = partitions.get(partition).cursor;
        if (offset < 0 || cursor == null || cursor.isClosed() || !cursor.moveToPosition(offset)) {
            return null;
        }
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int idColumn = cursor == null ? -1 : partitions.get(getPartitionForPosition(position)).idColumnIndex;
        return idColumn < 0 ? 0 : cursor.getLong(idColumn);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int partition = getPartitionForPosition(position);
        int offset = offsetInPartition(position);
        Cursor cursor = partitions.get(partition).cursor;
        if (offset < 0) {
            View view = convertView != null ? convertView : newHeaderView(context, partition, cursor, parent);
            bindHeaderView(view, partition, cursor);
            return view;
        }
        if (!cursor.moveToPosition(offset)) {
            throw new IllegalStateException("Couldn't move cursor to position " + offset);
        }
        View view = convertView != null ? convertView : newView(context, partition, cursor, offset, parent);
        bindView(view, partition, cursor, offset);
        return view;
    }

    /** Creates an item view of a partition. */
    protected abstract View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent);

    /** Binds an item view; the cursor is at the item's row, {@code position} in its partition. */
    protected abstract void bindView(View view, int partition, Cursor cursor, int position);

    /** Creates the header view of a partition. */
    protected abstract View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent);

    /** Binds the header view of a partition. */
    protected abstract void bindHeaderView(View view, int partition, Cursor cursor);
}
