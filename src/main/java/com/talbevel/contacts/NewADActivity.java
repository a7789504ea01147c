/*
 * Full-screen activity that shows either a built-in promotion for this app or a native ad, with an
 * installed-count number that keeps ticking upward. onCreate reads the placement from the intent,
 * wires the views and, only when the group-one feature flag is off, creates a BillingManager for
 * the remove-ads purchase. initViews then picks a branch: with the flag on, fillAdContent fills
 * the promotion at once; with it off, a native ad is created and bound in onResume. The counter
 * starts only once content is shown. A Timer posts message 2 to countHandler every 200 ms.
 * onDestroy stops the timer and releases billing and the ad.
 */
package com.talbevel.contacts;

import billing.Purchase;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.features.FeatureFlags;
import app.sharing.AnalyticsHelper;
import app.utils.AppUtils;

import nativead.AdListener;

import admodel.AdItem;

import java.text.NumberFormat;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 广告页面
 */
public class NewADActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.BillingListener {

    private TextView installedCountView;

    /**
     * 为用户包装一个随机数
     */
    Random random;

    private Timer timer;

    private ImageView adImage;

    private ImageView appIcon;
    private TextView appNameView;
    private TextView appDescriptionView;
    private TextView downloadButton;

    private ImageView removeAdsButton;

    /**
     * Uses default-locale grouping, so 1000000 shows as "1,000,000" in an English locale.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * 广告加载对象
     */
    private BillingManager adLoader;

    /**
     * 广告对象
     */
    private nativead.AdManager nativeAd;

    /**
     * 广告父布局
     */
    private View adView;

    /**
     * 广告打点类型,默认图标类型广告点
     */
    private String adPlacement = "TURNTABLE_ICON_NATIVE";

    /**
     * Starting value of the counter, raised on every tick and never reset while the activity
     * lives.
     */
    private int installedNum = 1000000;


    /**
     * Set true only for the two placements listed in onCreate and passed to the ad as
     * setFromAdRequest.
     */
    private boolean fromAdRequest = false;

    /**
     * The no-argument constructor ties this Handler to the main looper, since the field is built
     * with the activity, so setText in handleMessage runs on the UI thread even though the Timer
     * posts from its own thread.
     */
    private Handler countHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 2:
                    // nextInt(451) gives 0 to 450, so each step is 50 to 500; from 1,000,000 the
                    // first tick lands between 1,000,050 and 1,000,500.
                    int randStep = random.nextInt(451) + 50;

                    installedNum += randStep;

                    installedCountView.setText(numberFormat.format(installedNum));

                    break;
            }
        }

    };

    private void initViews() {
        random = new Random();

        installedCountView = (TextView) findViewById(R.id.tv_installed_num);

        adView = findViewById(R.id.view_adh);

        // Flag on shows the built-in promotion right away; flag off only creates the ad, which
        // onResume binds.
        if (FeatureFlags.isGroupOneEnabled()) {
            fillAdContent();
        } else {
            nativeAd = new nativead.AdManager();
        }
    }

    private void fillAdContent() {
        // Needs removeAdsButton and the other views already found, which is why onCreate calls
        // initViews last.
        removeAdsButton.setVisibility(View.GONE);
        findViewById(R.id.view_loading).setVisibility(View.GONE);
        findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);
        findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
        findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
        findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);

        // The counter starts here because this branch has no ad-loaded callback.
        onAdShown();

        adImage.setImageResource(R.mipmap.ad_e2_name);
        appIcon.setImageResource(R.mipmap.ic_launcher);
        appNameView.setText(R.string.app_name);
        appDescriptionView.setText(R.string.copyright_text);
        downloadButton.setText(R.string.ad_featureapp_download_txt);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If no intent is built the tap does nothing, and a failure to start the activity
                // is swallowed.
                Intent intent = AppUtils.buildMarketIntent(NewADActivity.this, null);
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void onAdShown() {
        // Cancelling first keeps one timer running when onAdLoaded fires more than once; a
        // cancelled Timer cannot be rescheduled, hence the new one.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countHandler.sendEmptyMessage(2);
            }
        }, 0, 200);
    }

    /**
     * 显示广告移除入口
     */
    private void showRemoveAdsEntrance() {

        // Shown only for the flag-off branch, where adLoader exists to handle the purchase tap.
        if (removeAdsButton != null && !FeatureFlags.isGroupOneEnabled()) {
            removeAdsButton.setVisibility(View.VISIBLE);
            AnalyticsHelper.trackEventWithLabel(this, "remove_ad_entrance_show", "Androidemojiicon");

            // 执行动画
            int width = removeAdsButton.getWidth();
            // Slides in from one button-width to the right, e.g. 120 px to 0; before layout the
            // width is 0 and nothing moves.
            ObjectAnimator anim = ObjectAnimator.ofFloat(removeAdsButton, "translationX", width, 0);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(700);
            anim.start();
        }
    }

    @Override
    public void onPurchaseResult(Purchase purchase, boolean isPurchased) {

    }

    @Override
    public Context getContext() {
        // Hands BillingManager this activity as its context.
        return this;
    }

    @Override
    public void onInventoryLoaded() {

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.frame_close:
                finish();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A missing or empty extra falls back to the icon placement, which also keeps the switch
        // below off a null string.
        adPlacement = getIntent().getStringExtra("ad_key_request_type_from");

        if (TextUtils.isEmpty(adPlacement)) {
            adPlacement = "TURNTABLE_ICON_NATIVE";
        }

        switch (adPlacement) {

            case "TURNTABLE_ICON_NATIVE":
            case "LAUNCH_FS_NATIVE":
                fromAdRequest = true;
                break;
        }

        setContentView(R.layout.activity_new_ad);

        // Billing exists only when the flag is off, matching the remove-ads entrance shown in that
        // branch.
        if (!FeatureFlags.isGroupOneEnabled()) {
            adLoader = new BillingManager(this);
        }

        findViewById(R.id.frame_close).setOnClickListener(this);

        adImage = (ImageView) findViewById(R.id.advertising_iv);
        appIcon = (ImageView) findViewById(R.id.app_icon_iv);
        appNameView = (TextView) findViewById(R.id.app_name_tv);
        appDescriptionView = (TextView) findViewById(R.id.app_description_tv);
        downloadButton = (TextView) findViewById(R.id.download_btn);

        removeAdsButton = (ImageView) findViewById(R.id.btn_remove_ads);

        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The purchase flow starts only when adLoader exists and isSubscriptionSupported
                // returns false.
                if (!FeatureFlags.isGroupOneEnabled() && adLoader != null && !adLoader.isSubscriptionSupported()) {
                    adLoader.launchPurchaseFlow(AppConfig.skuRemoveAds, null);
                    AnalyticsHelper.trackEventWithLabel(NewADActivity.this, "remove_ad_buy_show", "Androidemojiicon");
                }
            }
        });

        // Runs last because fillAdContent uses the views found above.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the ticker so it no longer posts updates for this destroyed activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (adLoader != null) {
            adLoader.dispose();
            adLoader = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.endSession(this);
        if (nativeAd != null && adView != null) {
            nativeAd.bindView(adView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.startSession(this);
        if (nativeAd != null && adView != null) {
            // A fresh listener is set on every resume before binding, so onAdLoaded starts the
            // counter and reveals the remove-ads button.
            nativeAd.setListener(new AdListener() {
                @Override
                public void onAdFailed(View view, AdItem adItem) {

                }

                @Override
                public void onAdDataReceived(View view, AdItem adItem, Object platformItem, String cacheKey) {

                }

                @Override
                public void onAdLoaded(View view, AdItem adItem) {
                    onAdShown();
                    showRemoveAdsEntrance();
                }

                @Override
                public void onAdClicked(View view, AdItem adItem) {

                }

                @Override
                public void onAdImpression(View view, AdItem adItem) {

                }

                @Override
                public void onAdClosed(View view, AdItem adItem) {

                }
            });
            // Passes the placement and request flag to the ad before binding it to the ad
            // container.
            nativeAd.setPlacement(adPlacement).setFromAdRequest(fromAdRequest).bindView(adView);

        }

    }

}
