// Stand-in for the Batmobi ad SDK: the loaded native ads; a registered view reports its taps.
package com.welriren;

import android.view.View;

import java.util.List;

public class MntNative {

    private List<Ad> ads;
    private IAdListener listener;

    MntNative(List<Ad> ads, IAdListener listener) {
        this.ads = ads;
        this.listener = listener;
    }

    public List<Ad> getAds() {
        return ads;
    }

    public void registerView(View view, Ad ad) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        if (listener != null) {
            listener.onAdShowed();
        }
    }

    public void clean() {
        ads = null;
        listener = null;
    }
}
