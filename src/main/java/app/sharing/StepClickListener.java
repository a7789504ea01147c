/*
 * Advances a two-layout dialog using the shared RatePrizeDialogs.dialogStep. The first click hides
 * the current layout and fades in the next. The second click dismisses the dialog, resets the step
 * to 0 and notifies the shared callback.
 */
package app.sharing;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

final class StepClickListener implements View.OnClickListener {
    final LinearLayout currentLayout;
    final LinearLayout nextLayout;
    final Dialog dialog;

    StepClickListener(LinearLayout currentLayout, LinearLayout nextLayout, Dialog dialog) {
        this.currentLayout = currentLayout;
        this.nextLayout = nextLayout;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Any other step value makes a click do nothing.
        if (RatePrizeDialogs.dialogStep == 0) {
            currentLayout.setAlpha(0);
            nextLayout.animate().alpha(1).setDuration(500).start();
            RatePrizeDialogs.dialogStep = 1;
        } else if (RatePrizeDialogs.dialogStep == 1) {
            dialog.dismiss();
            RatePrizeDialogs.dialogStep = 0;

            if (RatePrizeDialogs.dialogCallback != null) {
                RatePrizeDialogs.dialogCallback.onDismissed();
            }
        }
    }
}
