// Stand-in for the AppLovin SDK: the reward result of a shown incentivized ad.
package com.applovin.sdk;

import java.util.Map;

public interface AppLovinAdRewardListener {

    void validationRequestFailed(AppLovinAd ad, int errorCode);

    void userRewardVerified(AppLovinAd ad, Map<String, String> response);

    void userOverQuota(AppLovinAd ad, Map<String, String> response);

    void userDeclined(AppLovinAd ad);

    void userRewardRejected(AppLovinAd ad, Map<String, String> response);
}
