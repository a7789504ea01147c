/*
 * Looks up resources in this app's package by name at runtime, with a mipmap helper that throws
 * instead of returning a missing id.
 */
package app.sharing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {
    public static int getResourceId(Context context, String name, String type) {
        if (context == null) {
            return 0;
        }
        // getIdentifier returns 0 when no resource matches, the same value returned for a null
        // context.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Drawable getMipmapDrawable(Context context, String resName) {
        int resId = getResourceId(context, resName, "mipmap");
        if (resId == 0) {
            throw new IllegalAccessError("res not found : " + resName);
        }
        return ContextCompat.getDrawable(context, resId);
    }
}
