// Stand-in for the Batmobi ad SDK: the load and ad events.
package com.welriren;

public interface IAdListener {

    void onAdClosed();

    void onAdError(AdError error);

    void onAdLoadFinish(Object result);

    void onAdShowed();

    void onAdClicked();
}
