// Stand-in for the placement-keyed native ad binder (nativead): no ad server is reachable here, so
// binding a container answers, on the main looper, with one placeholder ad card put into it.
package nativead;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import admodel.AdItem;

public class AdManager {

    private AdListener listener;
    private String placement;
    private boolean fromAdRequest;
    private AdItem item;
    private boolean destroyed;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public AdManager setPlacement(String placement) {
        this.placement = placement;
        return this;
    }

    public AdManager setFromAdRequest(boolean fromAdRequest) {
        this.fromAdRequest = fromAdRequest;
        return this;
    }

    /** Loads an ad for the placement and shows it in the container. */
    public void bindView(final View container) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (placement == null || placement.length() == 0) {
                    if (listener != null) {
                        listener.onAdFailed(container, null);
                    }
                    return;
                }
                final AdItem ad = new AdItem(placement, "Sample ad", "A placeholder ad for " + placement, "Install");
                if (listener != null) {
                    listener.onAdDataReceived(container, ad, null, placement);
                }
                if (item != null) {
                    item.remove();
                }
                item = ad;
                ad.showIn(container, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAdClicked(container, ad);
                        }
                    }
                });
                if (listener != null) {
                    listener.onAdLoaded(container, ad);
                    listener.onAdImpression(container, ad);
                }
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
