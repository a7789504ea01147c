// Stand-in for the Batmobi ("Mnt") ad SDK (com.welriren): no ad server is reachable here, so a
// load is answered, on the main looper, with the requested number of plain placeholder ads.
package com.welriren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MntLib {

    static String appKey;

    public static void init(Context context, String key) {
        appKey = key;
        Log.i("MntLib", "initialized with app key " + key);
    }

    public static void load(final MntBuild build) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IAdListener listener = build.listener;
                if (listener == null) {
                    return;
                }
                if (build.placementId == null || build.placementId.length() == 0) {
                    listener.onAdError(new AdError("no placement id"));
                    return;
                }
                List<Ad> ads = new ArrayList<>();
                for (int i = 0; i < Math.max(build.adsNum, 1); i++) {
                    ads.add(new Ad("Sample ad", "A placeholder ad for " + build.placementId, build.creatives));
                }
                listener.onAdLoadFinish(new MntNative(ads, listener));
            }
        });
    }
}
