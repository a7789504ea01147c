// Stand-in for the placement-keyed rewarded ad binder (adsdk): its events.
package adsdk;

import android.view.View;

import admodel.AdItem;

public interface AdListener {

    void onAdLoaded(View view, AdItem item);

    void onAdError(View view, AdItem item, Object platformItem, String message);

    void onAdShown(View view, AdItem item);

    void onAdRewarded(View view, AdItem item);

    void onAdClicked(View view, AdItem item);

    void onAdClosed(View view, AdItem item);
}
