package com.android.contacts.common.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbevel.contacts.views.CustomAbcView;

/**
 * A ListView that keeps the section header of its top row pinned above the rows, pushed up by
 * the next section's first row. The pinned header leaves room for the letter bar laid over the
 * list's right edge.
 */
public class PinnedHeaderListView extends ListView {

    private IndexerListAdapter indexedAdapter;
    private View headerView;
    private CustomAbcView letterView;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        indexedAdapter = adapter instanceof IndexerListAdapter ? (IndexerListAdapter) adapter : null;
        headerView = indexedAdapter == null ? null : indexedAdapter.createPinnedHeaderView(this);
    }

    public void setLetterView(CustomAbcView letterView) {
        this.letterView = letterView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView == null || getChildCount() == 0) {
            return;
        }
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        String title = indexedAdapter.getPinnedHeaderTitle(position);
        if (title == null) {
            return;
        }
        indexedAdapter.bindPinnedHeaderView(headerView, title);
        int width = getWidth();
        if (letterView != null && letterView.getVisibility() == VISIBLE) {
            width -= letterView.getWidth();
        }
        int height = headerView.getLayoutParams().height;
        headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        headerView.layout(0, 0, width, height);
        // The next section's first row pushes the header up as it reaches it.
        int top = 0;
        if (getChildCount() > 1) {
            String next = indexedAdapter.getPinnedHeaderTitle(position + 1);
            int nextTop = getChildAt(1).getTop();
            if (next != null && !next.equals(title) && nextTop < height) {
                top = nextTop - height;
            }
        }
        canvas.save();
        canvas.translate(0, top);
        headerView.draw(canvas);
        canvas.restore();
    }
}
