// Stand-in for the AppLovin SDK (com.applovin.adview, com.applovin.sdk): one incentivized video ad.
package com.applovin.sdk;

public class AppLovinAd {

    final String zone;

    public AppLovinAd(String zone) {
        this.zone = zone;
    }
}
