// Stand-in for the Facebook Audience Network SDK: the listener of one native ad.
package com.facebook.ads;

public interface AdListener {

    /** The ad loaded. */
    void onAdLoaded(Ad ad);

    /** The load failed. */
    void onError(Ad ad, AdError error);

    /** The ad was clicked. */
    void onAdClicked(Ad ad);

    /** The ad was seen. */
    void onLoggingImpression(Ad ad);
}
