/*
 * Colors the status bar of one activity and reports the status bar height. On Lollipop and later
 * setColor sets the window's status bar color through VersionCompat; on KitKat it adds a view of
 * status-bar height to the activity's content frame once and paints that view. The instance holds
 * the activity until release clears it, after which setColor returns at once.
 */
package app.sharing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import app.params.VersionCompat;

import com.android.contacts.test.NeededForReflection;

public class StatusBarHelper {

    private int statusBarColor = 0;

    public StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns 0 on KitKat and the system dimension on every other level, including those below
     * KitKat.
     */
    public static int getStatusBarHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return readStatusBarHeight(context);
            } else {
                // KitKat: report 0
                return 0;
            }
        }
        return readStatusBarHeight(context);
    }

    private static int readStatusBarHeight(Context context) {
        int result = 0;
        // Reads the platform's status_bar_height dimen by name from the android package, giving 0
        // when it is not found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private Activity activity;
    private View statusBarView;

    public void release() {
        activity = null;
        statusBarView = null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @NeededForReflection
    public void setColor(int color) {
        if (activity == null) {
            return;
        }
        statusBarColor = color;
        // Below KitKat neither branch runs and only the color is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // L and up
            // White is skipped, leaving the current bar color in place.
            if (color != Color.WHITE) {
                VersionCompat.WindowCompat.setStatusBarColor(activity.getWindow(), color);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The view is created once and reused, so later calls only repaint it.
            if (statusBarView == null) {
                ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
                int statusBarHeight = readStatusBarHeight(activity);
                // With no known height nothing is added or painted, and the next call tries again.
                if (statusBarHeight == 0) {
                    return;
                }
                //status bar height
                statusBarView = new View(activity);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                // Added to the android.R.id.content frame at full width and bar height.
                contentView.addView(statusBarView, params);
            }
            if (statusBarView != null) {
                statusBarView.setBackgroundColor(color);
            }
        }
    }
}
