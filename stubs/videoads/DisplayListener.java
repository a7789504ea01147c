// Stand-in for the AppLovin SDK: display events.
package videoads;

public interface DisplayListener {

    void adShown(AppLovinAd ad);

    void adClosed(AppLovinAd ad);
}
