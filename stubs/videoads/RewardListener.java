// Stand-in for the AppLovin SDK: the reward result of a shown incentivized ad.
package videoads;

import java.util.Map;

public interface RewardListener {

    void rewardRequestFailed(ContactEntry ad, int errorCode);

    void rewardVerified(ContactEntry ad, Map<String, String> response);

    void rewardQuotaExceeded(ContactEntry ad, Map<String, String> response);

    void userDeclined(ContactEntry ad);

    void rewardRejected(ContactEntry ad, Map<String, String> response);
}
