/*
 * Colours the status bar of one activity. From LOLLIPOP the window's status bar colour is set
 * directly. On KITKAT a view as tall as the bar is added once to the content layout and its
 * background is recoloured on each call. release drops the activity and view, after which setColor
 * does nothing.
 */
package app.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.android.contacts.test.NeededForReflection;

import app.params.VersionCompat;

public class StatusBarTinter {

    /**
     * Gets the status bar height.
     *
     * @param context
     *            The context.
     * @return The status bar height.
     */
	public static int getStatusBarHeight(Context context) {
        // Returns 0 on KITKAT releases and the system dimension on every other release, e.g. 0 on
        // API 19 whatever the bar's real height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        		&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }

        return queryStatusBarHeight(context);
	}
	
    private static int queryStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework dimen by name in the android package; 0 when no such resource is
        // found.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    private Activity activity;
    private View tintView;
    private int color = 0;

    public StatusBarTinter(Activity activity) {
        this.activity = activity;
    }
    
    public void release() {
        this.activity = null;
        this.tintView = null;
    }

    /**
     * Sets the color.
     *
     * @param color
     *            The color.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @NeededForReflection
    public void setColor(int color) {
        if (activity == null) {
            return;
        }
        
        this.color = color;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// White is skipped, so on these releases the bar keeps whatever colour it already had.
        	if (color != Color.WHITE) {
        		VersionCompat.WindowCompat.setStatusBarColor(activity.getWindow(), color);
        	}
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        		&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	if (tintView == null) {
        		ViewGroup contentView = (ViewGroup) activity
        				.findViewById(android.R.id.content);
        		
        		int statusBarHeight = queryStatusBarHeight(activity);
        		// With no known height no view is created, and the next call tries again.
        		if (statusBarHeight == 0) {
        			return;
        		}
        		tintView = new View(activity);
        		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        		// Appended after the existing children of android.R.id.content; later calls only
        		// recolour this same view.
        		contentView.addView(tintView, params);
        	}
        	
        	if (tintView != null) {
        		tintView.setBackgroundColor(color);
        	}
        }
    }

}
