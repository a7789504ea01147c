/*
 * Shows the native ad view of a NativeAdHolder centered in a full-screen frame, and closes when
 * that frame is tapped or back is pressed. The ad type comes from the launching intent's
 * MainActivity.EXTRA_FROM extra, defaulting to AD_TYPE_BANNER, and is passed to the holder as its
 * title index before init(). Analytics sessions open in onResume and close in onPause.
 */
package com.talbevel.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.NativeAdHolder;

import app.sharing.AnalyticsHelper;

import com.aoemo.emojicontact.fb.R;
import com.welriren.MntNative;

public class FacebookAdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Values read from the intent extra and passed straight to setTitleIndex.
     */
    public static int AD_TYPE_FULLSCREEN = 1;
    public static int AD_TYPE_BANNER = 2;

    private String placementId = "11315_75912";

    private int adType = AD_TYPE_FULLSCREEN;
    private String adTitle = "菜单插屏广告";

    /**
     * Native Ad
     */
    private MntNative nativeAd;
    private FrameLayout adContainer;

    /**
     * ads
     */
    private NativeAdHolder adManager = null;
    private View adView = null;


    @Override
    public void onClick(View v) {
        // Only the ad container registers this listener, so a tap on the container that the ad
        // view does not consume finishes the activity.
        int vId = v.getId();
        switch (vId) {
            case R.id.bg_view:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first so it can be handed to the holder before init() runs.
        adType = getIntent().getIntExtra(MainActivity.EXTRA_FROM, AD_TYPE_BANNER);

        setContentView(R.layout.activity_batmobi);

        adManager = new NativeAdHolder(this);
        adManager.setTitleIndex(this.adType);
        adManager.init();

        adContainer = (FrameLayout) findViewById(R.id.bg_view);
        adView = adManager.getView();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.gravity = Gravity.CENTER;

        adContainer.addView(adView, params);
        adContainer.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (nativeAd != null) {

            nativeAd.clean();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.startSession(this);
    }

}
