package com.talbevel.contacts.views;

import android.widget.AbsListView;

/**
 * An OnScrollListener that detects the scroll direction and notifies its
 * subclasses by calling {@link #onScrollUp()} or {@link #onScrollDown()}.
 * 
 * While the first visible item stays the same, movements of its top that do
 * not exceed the threshold are ignored.
 */
public abstract class ScrollDirectionListener implements AbsListView.OnScrollListener {

    private AbsListView listView;
    /**
     * Starts at 0, so a first callback with a first index above 0 reports onScrollDown.
     */
    private int lastFirstItem;
    private int lastTop;
    private int threshold;

    private boolean isFirstVisibleItem(int firstVisibleItem) {
        return firstVisibleItem == lastFirstItem;
    }

    /**
     * Gives 0 when no list view is set or it has no children.
     */
    private int getFirstChildTop() {
        return (listView == null || listView.getChildAt(0) == null) ? 0 : listView.getChildAt(0)
                .getTop();
    }

    public abstract void onScrollDown();

    /**
     * Sets the threshold used to detect scroll direction.
     * 
     * @param pixels Threshold
     */
    public void setThreshold(int pixels) {
        threshold = pixels;
    }

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    public abstract void onScrollUp();

    /**
     * Empty lists report nothing. When the first visible index changes, the direction comes from
     * the index alone and the threshold is not applied. When it stays the same, a top that dropped
     * by more than threshold means onScrollDown. Example: threshold 10, top going from -5 to -20
     * changes by 15 and reports down.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (totalItemCount == 0)
            return;

        if (isFirstVisibleItem(firstVisibleItem)) {
            int firstChildTop = getFirstChildTop();
            if (Math.abs(lastTop - firstChildTop) > threshold) {
                if (lastTop > firstChildTop) {
                    onScrollDown();
                } else {
                    onScrollUp();
                }
            }
            lastTop = firstChildTop;
        } else {
            if (firstVisibleItem > lastFirstItem) {
                onScrollDown();
            } else {
                onScrollUp();
            }
            lastTop = getFirstChildTop();
            lastFirstItem = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int state) {
        // do nothing
    }

}
