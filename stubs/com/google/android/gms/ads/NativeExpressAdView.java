// Stand-in for the AdMob SDK's native express view: a load is answered, on the main looper, with
// one plain placeholder ad drawn into this view (title, text, button word); a tap reports a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The task that loadAd posts to the main looper returns silently once destroy() has run or when no
 * listener is set. It reports the invalid-request code when the size or ad unit id is missing, and
 * otherwise swaps this view's children for one card before calling onAdLoaded.
 */
public class NativeExpressAdView extends FrameLayout {

    /** Error code for a request that lacks its size or ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /** Loads an ad for the request. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || adListener == null) {
                    return;
                }
                if (adSize == null || adUnitId == null || adUnitId.length() == 0) {
                    adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                showPlaceholder();
                adListener.onAdLoaded();
            }
        });
    }

    private void showPlaceholder() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        card.setMinimumWidth((int) (adSize.width * density));
        // Requested heights are capped at 120 dp, so a 320x250 size gives a minimum height of 120
        // dp times the density.
        card.setMinimumHeight((int) (Math.min(adSize.height, 120) * density));
        TextView title = new TextView(getContext());
        title.setText("Sample ad");
        title.setTextColor(Color.BLACK);
        TextView body = new TextView(getContext());
        body.setText("A placeholder ad (" + adUnitId + ")");
        body.setTextColor(Color.DKGRAY);
        TextView button = new TextView(getContext());
        button.setText("Open");
        button.setTextColor(Color.BLUE);
        card.addView(title);
        card.addView(body);
        card.addView(button);
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
        addView(card);
    }

    /** Destroys the ad. */
    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
