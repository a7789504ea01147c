/*
 * Draws path with the paint passed to draw, so a subclass must build path before any draw.
 */
package com.talbevel.contacts.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class PathShape extends ShapeBase {
    Path path;

    public PathShape() {
        super();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(path, paint);
    }
}
