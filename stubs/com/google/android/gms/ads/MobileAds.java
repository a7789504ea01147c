// Stand-in for the AdMob SDK (com.google.android.gms.ads): no ad server is reachable here, so this
// plain replacement keeps the calls the app makes working and serves a local placeholder ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
        Log.i("MobileAds", "initialized with app id " + applicationId);
    }
}
