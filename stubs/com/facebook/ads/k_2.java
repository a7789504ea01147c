// Stand-in for the Facebook Audience Network SDK's ads manager: a load is answered, on the main
// looper, with the requested number of placeholder native ads, handed out one at a time by b().
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class k_2 {

    /** The manager's listener. */
    public interface a_2 {

        /** The ads loaded. */
        void a();

        /** The load failed. */
        void a(c_2 error);
    }

    private final Context context;
    private final String placementId;
    private final int count;
    private a_2 listener;
    private final List<NativeAd> ads = new ArrayList<>();
    private int next;

    public k_2(Context context, String placementId, int count) {
        this.context = context;
        this.placementId = placementId;
        this.count = count;
    }

    /** Sets the listener (null clears it). */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads the ads. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.length() == 0 || count <= 0) {
                    if (listener != null) {
                        listener.a(new c_2(c_2.NO_FILL, "No fill"));
                    }
                    return;
                }
                ads.clear();
                next = 0;
                for (int i = 0; i < count; i++) {
                    NativeAd ad = new NativeAd(context, placementId);
                    ad.fill();
                    ads.add(ad);
                }
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }

    /** The next loaded ad, or null when none is left. */
    public NativeAd b() {
        if (next >= ads.size()) {
            return null;
        }
        return ads.get(next++);
    }
}
