package com.talbevel.contacts.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A subclass which always keeps original aspect ratio
 */
public class SizeImageView extends AppCompatImageView {
    private boolean keepAspect = true;

    public SizeImageView(Context context) {
        super(context);
    }

    public SizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Width is the spec size whatever its mode. Height follows the drawable's intrinsic ratio,
     * rounded up. Example: width 300 with a 200x100 drawable gives 150. The height spec is
     * ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!keepAspect) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable
                        .getIntrinsicWidth());
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
