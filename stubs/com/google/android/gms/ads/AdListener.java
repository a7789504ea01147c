// Stand-in for the AdMob SDK: the ad events; the app overrides the ones it needs.
package com.google.android.gms.ads;

public class AdListener {

    /** The load failed with the given error code. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad loaded. */
    public void onAdLoaded() {
    }

    /** The ad was clicked (opened). */
    public void onAdOpened() {
    }
}
