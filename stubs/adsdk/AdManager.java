// Stand-in for the placement-keyed rewarded ad binder (adsdk): no ad server is reachable here, so a
// load answers, on the main looper, with one placeholder ad card shown in the container; tapping
// its button plays the ad through, which earns the reward and closes the ad.
package adsdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import admodel.AdItem;

public class AdManager {

    private AdListener listener;
    private String placementKey;
    private boolean enabled;
    private AdItem item;
    private boolean destroyed;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public AdManager setPlacementKey(String placementKey) {
        this.placementKey = placementKey;
        return this;
    }

    public AdManager setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Loads a rewarded ad for the placement and shows it in the container. */
    public void load(final View container) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (!enabled || placementKey == null || placementKey.length() == 0) {
                    listener.onAdError(container, null, null, "no placement");
                    return;
                }
                final AdItem ad = new AdItem(placementKey, "Sample rewarded ad",
                        "A placeholder rewarded ad for " + placementKey, "Watch");
                if (item != null) {
                    item.remove();
                }
                item = ad;
                listener.onAdLoaded(container, ad);
                ad.showIn(container, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null) {
                            return;
                        }
                        listener.onAdClicked(container, ad);
                        listener.onAdRewarded(container, ad);
                        ad.remove();
                        listener.onAdClosed(container, ad);
                    }
                });
                listener.onAdShown(container, ad);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        if (item != null) {
            item.remove();
            item = null;
        }
        listener = null;
    }
}
