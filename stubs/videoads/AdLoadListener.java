// Stand-in for the AppLovin SDK: the preload result.
package videoads;

public interface AdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
