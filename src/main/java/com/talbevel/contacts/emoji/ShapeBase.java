/*
 * Base for shapes drawn on a TabGameView, holding position, anchor, rotation, scale, width, alpha
 * and visibility, which animators set through the reflection-marked setters. Its draw only folds
 * alpha into the shape's own paint color, so setPaint must come first.
 */
package com.talbevel.contacts.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.android.contacts.test.NeededForReflection;

abstract class ShapeBase {
    protected Paint paint;

    protected float posX;
    protected float posY;

    protected TabGameView host;

    protected float rotation;
    protected float scale = 1.0f;

    protected float width;

    protected float anchorX = 0.5f;
    protected float anchorY = 0.5f;

    protected int alpha = 255;

    boolean visible = true;

    /**
     * Keeps the low 24 color bits and puts alpha in the top byte. For example, 0xFF336699 with
     * alpha 128 becomes 0x80336699.
     */
    public void draw(Canvas canvas, Paint bkPaint) {
        int clrBase = paint.getColor();
        clrBase = clrBase & 0xFFFFFF;
        clrBase |= (alpha << 24);
        paint.setColor(clrBase);
    }

    public void setPaint(Paint p) {
        paint = p;
    }

    public void setHost(TabGameView p) {
        host = p;
    }

    /**
     * By default nothing is hit, whatever the slot.
     */
    public boolean hitTest(float X, float Y, int slot) {
        return false;
    }

    @NeededForReflection
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @NeededForReflection
    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    @NeededForReflection
    public void setPos(float x, float y) {
        posX = x;
        posY = y;
    }

    @NeededForReflection
    public void setRotate(float angle) {
        rotation = angle;
    }

    @NeededForReflection
    public void setScale(float s) {
        scale = s;
    }

    @NeededForReflection
    public void setVisible(boolean visibility) {
        visible = visibility;
    }

    @NeededForReflection
    public void setWidth(float width) {
        this.width = width;
    }

    @NeededForReflection
    public void setX(float x) {
        posX = x;
    }

    @NeededForReflection
    public void setY(float y) {
        posY = y;
    }
}
