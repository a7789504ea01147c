/*
 * Adds an express ad view to the loaded and shown flags; reset destroys the view and clears both
 * flags.
 */
package ads;

import com.google.android.gms.ads.NativeExpressAdView;

public class ExpressAdHolder extends AdStatus {

    private NativeExpressAdView adView;

    public void reset() {
        // The flags are left untouched when no view is held.
        if (adView != null) {
            adView.destroy();
            adView = null;
            loaded = false;
            shown = false;
        }
    }

}
