/*
 * Draws one emoji drawable inline as a span, scaled to a height of baseSize times
 * EmojiConfig.scaleFactor with its width kept in proportion. getDrawable scales and positions the
 * source drawable once, on first use. draw then moves the canvas so the drawable is centered in
 * the line under baseline alignment, or sits on the line bottom otherwise.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

class EmojiDrawableSpan extends DynamicDrawableSpan {

    private WeakReference<Drawable> weakDrawable;

    private Drawable scaledDrawable;

    private Drawable sourceDrawable;

    private final Context context;

    private final int baseSize;

    private int verticalOffset;

    private int scaledHeight;

    private int scaledWidth;

    private final int maxHeight;
    
    public EmojiDrawableSpan(Context context, Drawable sourceDrawable, int height, int verticalAlignment, int verticalMax) {
        super(verticalAlignment);
        this.context= context;
        this.sourceDrawable = sourceDrawable;
        baseSize = height;
        scaledHeight = height;
        scaledWidth = height;
        maxHeight = verticalMax;
    }

    private Drawable resolveDrawable() {
        if (weakDrawable == null || weakDrawable.get() == null) {
            weakDrawable = new WeakReference<Drawable>(getDrawable());
        }
        return weakDrawable.get();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = resolveDrawable();
        canvas.save();
        int transY;
        // With top 0, bottom 60, scaledHeight 40 and verticalOffset 10, the bounds run from 10 to
        // 50 and transY is 30 - 20 - 10 = 0. Subtracting the offset cancels the one already baked
        // into the bounds, so the drawable spans 10 to 50 of the 0 to 60 line.
        if (mVerticalAlignment == ALIGN_BASELINE) {
            // center the drawable vertically within the line
            transY = (bottom-top)/2 + top - (d.getBounds().bottom-d.getBounds().top)/2 - verticalOffset;
        }
        else 
        {
            transY = bottom- d.getBounds().bottom;
        }
        
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public Drawable getDrawable() {
        // Scales once. With baseSize 40, scaleFactor 1.5 and a 64 x 48 source, scaledHeight is 60
        // and scaledWidth is 60 * 64 / 48 = 80, and verticalOffset is (maxHeight - 60) / 2. Any
        // exception is swallowed, and the source is then returned with its current bounds.
        if (scaledDrawable == null) {
            try {
                scaledDrawable = sourceDrawable;
                int w = scaledDrawable.getIntrinsicWidth();
                int h = scaledDrawable.getIntrinsicHeight();
                scaledHeight = (int) (baseSize * EmojiConfig.scaleFactor);
                scaledWidth = scaledHeight * w / h;
                verticalOffset = (maxHeight - scaledHeight) / 2;
                scaledDrawable.setBounds(0, verticalOffset, scaledWidth, verticalOffset + scaledHeight);
            } catch (Exception e) {
                // ignored
            }
        }
        return scaledDrawable;
    }
    
}
