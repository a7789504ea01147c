// Stand-in for the AppLovin SDK: the reward result of a shown incentivized ad.
package videoads;

import java.util.Map;

public interface RewardListener {

    void rewardRequestFailed(AppLovinAd ad, int errorCode);

    void rewardVerified(AppLovinAd ad, Map<String, String> response);

    void rewardQuotaExceeded(AppLovinAd ad, Map<String, String> response);

    void userDeclined(AppLovinAd ad);

    void rewardRejected(AppLovinAd ad, Map<String, String> response);
}
