/*
 * A custom View that draws a list of ShapeBase items, all sharing one Paint, in insertion order.
 * Touch events go to every item in its own coordinates, followed by a redraw. Each item's host is
 * set on add and on attach, and cleared on detach. With autoInvalidate on, each onDraw posts
 * another invalidate, so the view redraws continuously.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

public class TabGameView extends View {

    /**
     * 所有的方块实例
     */
    LinkedList<ShapeBase> items = new LinkedList<>();

    /**
     * 画笔
     */
    Paint paint = new Paint();

    /**
     * 标记Touch点
     */
    float touchX;

    /**
     * 标记Touch点
     */

    float touchY;

    /**
     * 自动刷新
     */
    private boolean autoInvalidate = false;

    public TabGameView(Context context) {
        super(context);
        onInit();
    }

    public TabGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit();
    }

    public TabGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit();
    }

    /**
     * 初始化
     */
    void onInit() {

    }

    /**
     * The item gets the shared Paint, so later setColor and setPaintStyle calls affect every item.
     */
    public void addItem(ShapeBase item) {
        items.add(item);
        item.setPaint(paint);
        item.setHost(this);
    }

    /**
     * Removed items keep their host reference.
     */
    public void clearItems() {
        items.clear();
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    protected void onAttachedToWindow() {
        // Host references are restored on attach and cleared on detach, so items hold the view
        // only while it is in a window.
        for (ShapeBase item : items) {
            item.setHost(this);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        for (ShapeBase item : items) {
            item.setHost(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 每一个帧调用
        // redraw items;
        for (ShapeBase item : items) {
            if(item.visible) {
                item.draw(canvas, paint);
            }
        }


        super.onDraw(canvas);

        // Requesting another frame from inside onDraw keeps the view redrawing until
        // autoInvalidate is turned off.
        if (autoInvalidate) {
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        touchX = event.getX();
        touchY = event.getY();

        boolean isTouched = false;
        for(ShapeBase item : items){
            // hitTest is evaluated before the ||, so every item receives the event even after one
            // reports a hit. Coordinates are made relative to each item's posX/posY.
            isTouched = item.hitTest(event.getX() - item.posX, event.getY() - item.posY, event.getAction()) || isTouched;
        }

        invalidate();
        // True if any item reported a hit. If this is false on ACTION_DOWN, the view gets no
        // further events of that gesture.
        return isTouched;
    }


    public void setAutoInvalidate(boolean autoInvalidate) {
        this.autoInvalidate = autoInvalidate;
        // Posting a redraw starts the loop right away when the flag is turned on.
        postInvalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setPaintStyle(Paint.Style style) {
        paint.setStyle(style);
    }
}
