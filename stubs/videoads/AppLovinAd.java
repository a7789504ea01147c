// Stand-in for the AppLovin SDK (com.applovin.adview + videoads): one incentivized video ad.
package videoads;

public class AppLovinAd {

    final String zone;

    public AppLovinAd(String zone) {
        this.zone = zone;
    }
}
