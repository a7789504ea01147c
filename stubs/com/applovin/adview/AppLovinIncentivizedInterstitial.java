// Stand-in for the AppLovin SDK's incentivized interstitial: no ad server is reachable here, so a
// preload is answered, on the main looper, with a placeholder ad, and showing it opens a plain
// dialog (title, text, close word); closing it finishes the "video" and verifies the reward.
package com.applovin.adview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinIncentivizedInterstitial {

    private AppLovinAd preloaded;

    /** Creates the incentivized interstitial for the context. */
    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    /** Preloads an ad; the listener (may be null) hears the result. */
    public void preload(final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                preloaded = new AppLovinAd("default");
                if (listener != null) {
                    listener.adReceived(preloaded);
                }
            }
        });
    }

    /** Whether a preloaded ad is ready to show. */
    public boolean isAdReadyToDisplay() {
        return preloaded != null;
    }

    /** Shows the preloaded ad. */
    public void show(Context context, final AppLovinAdRewardListener rewardListener,
            final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener) {
        final AppLovinAd ad = preloaded;
        if (ad == null) {
            return;
        }
        preloaded = null;
        new AlertDialog.Builder(context)
                .setTitle("Sample video ad")
                .setMessage("A placeholder incentivized video ad")
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (playbackListener != null) {
                            playbackListener.videoPlaybackEnded(ad, 100, true);
                        }
                        if (rewardListener != null) {
                            rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                        }
                        if (displayListener != null) {
                            displayListener.adHidden(ad);
                        }
                    }
                })
                .show();
        if (displayListener != null) {
            displayListener.adDisplayed(ad);
        }
        if (playbackListener != null) {
            playbackListener.videoPlaybackBegan(ad);
        }
    }
}
