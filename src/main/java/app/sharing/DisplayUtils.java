package app.sharing;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * Return display width(px) of this device.
     *
     * @return the display width.
     */
    public static int getScreenWidth(Context context) {
        return (int)getDisplayMetric(context, 0);
    }

    /**
     * If no such type, return -1.0F.
     * @param type Display metrics type, 0 is widthPixels, 1 is heightPixels, 2 is densityDpi, 3 is density
     */
    private static float getDisplayMetric(Context context, int type) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        if (type == 0) {
            return dm.widthPixels;
        } else if (type == 1) {
            return dm.heightPixels;
        } else if (type == 2) {
            return dm.densityDpi;
        } else if (type == 3) {
            return dm.density;
        }

        return -1.0F;
    }
}
