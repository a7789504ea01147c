/*
 * Loads one AdMob Native Express ad sized to the full screen width in dp by 300 dp, and puts it
 * into the fram_adcontent frame only after it has loaded.
 */
package com.talbevel.contacts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aoemo.emojicontact.fb.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import app.sharing.DisplayUtils;

public class AdmobTestActivity extends AppCompatActivity {

    private int adHeight = 300;

    /**
     * Empties the frame and detaches the view from any earlier parent, since a view with a parent
     * cannot be added again.
     */
    private void attachAdView(View adView) {
        FrameLayout layout = (FrameLayout) findViewById(R.id.fram_adcontent);

        if (layout.getChildCount() > 0)
            layout.removeAllViews();

        if (adView.getParent() != null)
            ((ViewGroup)adView.getParent()).removeView(adView);

        layout.addView(adView);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admob_test);

        final NativeExpressAdView adView = new NativeExpressAdView(this);

        float dp = getResources().getDisplayMetrics().density;

        Log.v("smalladmobacti", dp + "" + DisplayUtils.getScreenWidth(this));

        FrameLayout layout = (FrameLayout) findViewById(R.id.fram_adcontent);
        int adWidth = layout.getWidth() -
                layout.getPaddingLeft() - layout.getPaddingRight();

        // Width in dp is the screen pixels divided by density; for example, 720 px at 2.0 gives
        // 360.
        adView.setAdSize(new AdSize((int) (DisplayUtils.getScreenWidth(this) / dp), adHeight));
        adView.setAdUnitId("ca-app-pub-3940256099942544/2177258514");

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("admobtest", "The previous Native Express ad failed to load. Attempting to"
                        + " load the next Native Express ad in the items list.");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // The view is attached only on success, so a failed load leaves the frame empty
                // and only logs.
                attachAdView(adView);

                Log.v("admobtest", "load");
            }
        });

        AdRequest request = new AdRequest.Builder().build();

        adView.loadAd(request);


    }
}
