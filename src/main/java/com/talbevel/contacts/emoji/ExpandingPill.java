/*
 * A path shape that starts as a circle at a given position and stretches horizontally into a pill
 * whose rounded ends reach leftEdge and rightEdge. An ObjectAnimator drives setExpandPercentage
 * from 0 to 1 over 200 ms to make this happen. configure must supply the diameter and edges before
 * expand, and collapse recenters the circle and plays the animation in reverse. Each path change
 * invalidates the host when one is set.
 */
package com.talbevel.contacts.emoji;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.android.contacts.test.NeededForReflection;

/**
 * A circle that animates horizontally into a pill reaching the configured edges.
 */
public class ExpandingPill extends PathShape {
    float diameter = 0f;

    RectF circleBounds = new RectF();
    RectF arcBounds = new RectF();
    boolean ready = false;

    boolean expanded = false;
    float leftEdge;
    float rightEdge;
    boolean sized = false;
    ObjectAnimator animator;

    public ExpandingPill() {
        path = new Path();

        // The property name makes the animator call setExpandPercentage by reflection.
        animator = ObjectAnimator.ofFloat(this, "expandPercentage", new float[] {0f, 1.0f});
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void expand(float X, float Y) {
        if (!expanded) {
            setPos(X, Y);

            animator.start();
            expanded = true;
        }
    }

    public void configure(int circleDiameter, float left, float right) {
        diameter = circleDiameter;
        circleBounds.set(0, 0, diameter, diameter);
        leftEdge = left;
        rightEdge = right;
        sized = true;
    }

    @Override
    public void draw(Canvas c, Paint p) {
        super.draw(c, p);
    }

    public boolean isSized() {
        return sized;
    }

    public void collapse(float X, float Y) {
        if (expanded) {
            setPos(X, Y);

            expanded = false;
            animator.reverse();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Each end moves from posX toward its edge by f of the distance, with half-circle caps joined
     * by a rectangle. For example, posX 100, leftEdge 20, rightEdge 300 and f 0.5 put the ends at
     * 60 and 200.
     */
    @NeededForReflection
    void setExpandPercentage(float f) {
        path.reset();
        float deltaX = (leftEdge - posX) * f;

        float newLeftEdge = posX + deltaX;
        float newRightEdge = posX + (rightEdge - posX) * f;
        arcBounds.set(newLeftEdge - diameter / 2, posY - diameter / 2, newLeftEdge + diameter / 2, posY + diameter / 2);
        path.addArc(arcBounds, 90f, 180f);
        path.addRect(newLeftEdge, posY - diameter / 2, newRightEdge, posY + diameter / 2, Path.Direction.CCW);
        arcBounds.set(newRightEdge - diameter / 2, posY - diameter / 2, newRightEdge + diameter / 2, posY + diameter / 2);
        path.addArc(arcBounds, 270f, 180f);

        if (null != host) {host.invalidate();}
    }

    @Override
    public void setPos(float x, float y) {
        super.setPos(x, y);
        arcBounds.set(posX - diameter / 2, posY - diameter / 2, posX + diameter / 2, posY + diameter / 2);
        path.reset();
        path.addArc(arcBounds, 0f, 360f);
        if (null != host) {host.invalidate();}
    }
}
