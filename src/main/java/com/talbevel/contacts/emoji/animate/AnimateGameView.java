/*
 * A view that keeps a flat list of animated items sharing one Paint. It draws the visible items in
 * insertion order and passes each touch to every item, in coordinates relative to that item's
 * position. Because addItem hands each item the view's paint, setColor and setPaintStyle change
 * all items at once. With auto-invalidate on, every onDraw posts another redraw, so
 * animator-driven changes keep showing.
 */
package com.talbevel.contacts.emoji.animate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

public class AnimateGameView extends View {
    /**
     * Later items paint over earlier ones.
     */
    LinkedList<AnimateItem> items = new LinkedList<AnimateItem>();
    Paint paint = new Paint();
    float touchX, touchY;
    private boolean autoInvalidate = false;

    public AnimateGameView(Context context) {
        super(context);
        init();
    }

    public AnimateGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimateGameView(Context context, AttributeSet attrs,
                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {

    }

    public void addItem(AnimateItem item) {
        items.add(item);
        // A TextItem also takes its text size from this shared paint here.
        item.setPaint(paint);
    }

    public void clearItems() {
        items.clear();
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (AnimateItem item : items) {
            if (item.visible) {
                item.draw(canvas, paint);
            }
        }
        super.onDraw(canvas);
        if (autoInvalidate) {
            // Posting from inside onDraw keeps frames coming for as long as the flag stays set.
            this.postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        touchX = event.getX();
        touchY = event.getY();
        boolean ret = false;
        for (AnimateItem item : items) {
            // The item call sits before the OR so it always runs, and ret stays true once any item
            // claims the event.
            ret = item.onTouch(event.getX() - item.posX,
                            event.getY() - item.posY, event.getAction())
                            || ret;
        }
        this.invalidate();
        // If nothing claims ACTION_DOWN, Android sends this view no further events from that
        // gesture.
        return ret;
    }

    public void setAutoInvalidate(boolean autoInvalidate) {
        this.autoInvalidate = autoInvalidate;
        postInvalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setPaintStyle(Paint.Style style) {
        paint.setStyle(style);
    }
}
