package com.talbevel.contacts.views;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * ViewPager whose swiping can be turned off, which ignores touches inside excludeRect, and whose
 * page animation duration can be scaled.
 */
public class MyViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private RectF excludeRect = null;
    private DurationScaleScroller scroller = null;

    public MyViewPager(Context context) {
        super(context);
        initScroller();
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // Swaps ViewPager's private scroller for one with a scalable duration
    private void initScroller() {
        // Depends on the field names mScroller and sInterpolator in the support ViewPager. Any
        // failure is ignored and the stock scroller stays in place. If the failure comes before
        // the new scroller is built, setScrollDurationFactor has no effect.
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            scroller = new DurationScaleScroller(getContext(),
                    (Interpolator)interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches inside excludeRect, in view coordinates, are neither intercepted nor handled, so
        // they reach the children.
        if (excludeRect != null && excludeRect.contains(ev.getX(), ev.getY())) {
            return false;
        } else {
            // When paging is disabled, this returns false so no swipe ever starts.
            return pagingEnabled && super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (excludeRect != null && excludeRect.contains(ev.getX(), ev.getY())) {
            return false;
        } else {
            return pagingEnabled && super.onTouchEvent(ev);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setScrollDurationFactor(double scaleFactor) {
        if (scroller != null) {
            scroller.setDurationScale(scaleFactor);
        }
    }
}
