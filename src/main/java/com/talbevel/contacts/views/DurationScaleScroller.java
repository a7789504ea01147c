package com.talbevel.contacts.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/*
 *  Internal class used to modify the scroll duration used by the scroller object of the ViewPager.
 */

public class DurationScaleScroller extends Scroller {

    private double durationScale = 1.0;

    public DurationScaleScroller(Context context, android.view.animation.Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setDurationScale(double scale) {
        durationScale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Modify the duration
        super.startScroll(startX, startY, dx, dy, (int)(duration * durationScale));
    }
}
