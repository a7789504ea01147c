/*
 * Runs an action once, just before a view's next draw pass: the listener removes itself before
 * running it, and result is returned to decide whether that frame is drawn (false cancels it).
 */
package app.sharing;

import android.view.View;
import android.view.ViewTreeObserver;

public class PreDrawHelper {
    public static void runOnPreDraw(final View view, final boolean result, final Runnable action) {
        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                action.run();
                return result;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }
}
