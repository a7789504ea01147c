/*
 * Offers a warm-up entry point that takes a context; its body is empty, so calling it has no
 * effect.
 */
package app.sharing;

import android.content.Context;

public class EmptyHelper {
    public static void warmUp(Context context) {
    }
}
