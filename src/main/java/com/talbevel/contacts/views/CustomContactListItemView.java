package com.talbevel.contacts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.aoemo.emojicontact.fb.R;

/**
 * Row that draws its own activated highlight, inset on the left by padding and leftInset, and
 * gives the list selector the same horizontal bounds.
 */
public class CustomContactListItemView extends LinearLayout implements AbsListView.SelectionBoundsAdjuster {
    private Drawable highlight;
    private Rect selectorBounds = new Rect();
    private int leftInset = 0;
    private boolean drawHighlight = true;
    private boolean adjustBounds = true;

    public CustomContactListItemView(android.content.Context context,
            android.util.AttributeSet attrs) {
        super(context, attrs);
        initHighlight();
    }

    public CustomContactListItemView(android.content.Context context,
            android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHighlight();
    }

    private void initHighlight() {
        highlight = getResources().getDrawable(R.drawable.list_item_activated_background);
        if (highlight != null) {
            // Together with verifyDrawable, this lets state changes of the highlight invalidate
            // this view.
            highlight.setCallback(this);
        }
    }

    @Override
    public void adjustListItemSelectionBounds(Rect bounds) {
        if (adjustBounds) {
            // The top is shifted by the highlight's top, the height is taken from it, and left and
            // right are replaced outright.
            bounds.top += selectorBounds.top;
            bounds.bottom = bounds.top + selectorBounds.height();
            bounds.left = selectorBounds.left;
            bounds.right = selectorBounds.right;
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn before the children so the highlight stays behind them.
        if (drawHighlight && isActivated()) {
            highlight.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (drawHighlight) {
            highlight.setState(getDrawableState());
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (drawHighlight) {
            highlight.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int width = right - left;
        width -= paddingRight;
        paddingLeft += left + leftInset;
        // Example: left 0, right 720, both paddings 16, leftInset 0 gives bounds (16, 0, 704,
        // height).
        selectorBounds.set(paddingLeft, 0, width + left, bottom - top);
        highlight.setBounds(selectorBounds);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return (who == highlight) || super.verifyDrawable(who);
    }
}
