// Stand-in for the placement-keyed native ad binder (nativead): its events.
package nativead;

import android.view.View;

import admodel.AdItem;

public interface AdListener {

    void onAdFailed(View view, AdItem item);

    void onAdDataReceived(View view, AdItem item, Object platformItem, String cacheKey);

    void onAdLoaded(View view, AdItem item);

    void onAdClicked(View view, AdItem item);

    void onAdImpression(View view, AdItem item);

    void onAdClosed(View view, AdItem item);
}
