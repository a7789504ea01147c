/*
 * Notifies the shared RatePrizeDialogs callback, if one is set, and then fades the given layout to
 * full opacity over 500 ms.
 */
package app.sharing;

import android.widget.LinearLayout;

final class FadeInRunnable implements Runnable {
    final LinearLayout layout;

    FadeInRunnable(LinearLayout layout) {
        this.layout = layout;
    }

    public void run() {
        if (RatePrizeDialogs.dialogCallback != null) {
            RatePrizeDialogs.dialogCallback.onShown();
        }
        layout.animate().alpha(1).setDuration(500).start();
    }
}
