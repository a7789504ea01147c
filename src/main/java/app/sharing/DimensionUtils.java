package app.sharing;

import android.content.Context;

public class DimensionUtils {

    /**
     * Converts a size in sp to pixels with the display's font scale.
     */
    public static int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
