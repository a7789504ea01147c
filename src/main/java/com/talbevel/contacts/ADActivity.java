/*
 * Runs a full-screen ad card that starts every enabled network's load and shows one result.
 * onCreate reads the placement, sets up billing, binds the views and gives each entry of
 * AdSdkInitializer.enabledAdTypes a fresh AdFlags before any load starts. Each network's callback
 * settles its flag and calls onSlotLoaded, which lets checkAdvance walk the priority order and
 * call a show method. Image ads stay behind the loading view until both Glide requests end, and
 * then showAdsIfReady reveals the card and slides in the remove-ads button. A click on any ad sets
 * needsReload, and onResume then rebuilds the whole cycle.
 */
package com.talbevel.contacts;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ads.AdSdkInitializer;
import ads.NativeAdLoader;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import billing.Purchase;

import app.ads.callback.AdCallback;
import app.ads.callback.BatmobiCallback;
import app.ads.callback.FacebookAdCallback;

import com.aoemo.emojicontact.fb.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.welriren.Ad;
import com.welriren.MntNative;

import app.features.FeatureFlags;

import app.ads.state.AdFlags;

import app.sharing.AnalyticsHelper;
import app.sharing.DisplayUtils;
import app.sharing.MarketIntents;
import app.sharing.SecurePrefs;
import app.sharing.StatusBarHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地接入Fb ad和Batmobi ad的界面
 */

public class ADActivity extends AppCompatActivity implements View.OnClickListener,
        BillingManager.BillingListener
{


    /**
     * Loads every ad network listed in AdSdkInitializer.enabledAdTypes in parallel, then shows the
     * first one in that order that has content. If none has content, it shows a bundled default
     * card.
     */
    private View closeButton;


    // Batmobi AD
    private MntNative mntNative;

    // Facebook AD
    private FacebookAdCallback facebookListener;
    /**
     * Latest native ad read back from the loader, both right after the load call and in every
     * Facebook callback. showFacebookAd reads it, and onDestroy destroys it.
     */
    private NativeAd facebookAd;

    /**
     * Express view read back from the loader after the load call and in each AdMob callback. Null
     * means there is no AdMob content, and showAdmobAd branches on exactly that.
     */
    private NativeExpressAdView admobAdView;

    /**
     * Large image target: the Batmobi 320x200 creative, the Facebook cover, or the bundled default
     * image.
     */
    private ImageView adImageView;

    /**
     * Root of the shared ad card. It holds both the native layout (view_fb_batmobi_ad) and the
     * AdMob frame (view_admob_ad), and it is the view the show methods register with the SDKs.
     */
    private View adContainerView;

    /**
     * Text and icon views of the native layout. Whichever show method wins fills them, and the
     * default card refills them with bundled resources.
     */
    private ImageView appIconView;
    private TextView appNameView;
    private TextView appDescriptionView;
    private TextView downloadButton;

    /**
     * Hidden on every fallback path. Only showAdsIfReady makes it visible, and only when group one
     * is off.
     */
    private ImageView removeAdsButton;
    private StatusBarHelper statusBarTinter;

    /**
     * Created in onCreate only when group one is off, so every use checks for null. It is disposed
     * in onDestroy.
     */
    private BillingManager billingHelper;

    /**
     * Built anew on each loadAds call and released by resetAds and onDestroy. It is never built
     * when group one is on.
     */
    private NativeAdLoader adManager;

    /**
     * Gate for image ads. Each flag turns true when its Glide request ends, whether it succeeds or
     * fails. showAdsIfReady reveals the card only once both are true.
     */
    private boolean iconLoaded, imageLoaded;

    /**
     * Comes from the EXTRA_FROM intent extra and defaults to 1. It is the loader's placement type.
     * Modulo the name count it also picks the analytics label, e.g. 3 % 2 = 1 gives
     * "Androidemojiicon".
     */
    private int placementType = 1;

    private String[] adTypeNames = {
        "FeatureApp", "Androidemojiicon"
    };

    /**
     * Set by any ad's onClicked. onResume then reloads the whole cycle and clears the flag.
     */
    private boolean needsReload;
    /**
     * Holds one AdFlags per entry of enabledAdTypes. Enabled means the slot has settled, loaded or
     * failed; visible means it has content to show. Callbacks skip slot numbers missing from the
     * map.
     */
    private Map<Integer, AdFlags> adStates = new HashMap<>();


    // 循环广告时的序号，用于控制播放
    private int adOrderIndex = 0;

    // 是否继续轮询广告
    private boolean canAdvance = true;

    /**
     * Entry point for every settle callback, synchronized on the activity so two walks never run
     * at once. Only the slot at adOrderIndex starts a walk; a slot that settles early waits until
     * checkAdvance reaches it. Example with order {Batmobi, Facebook}: Facebook settles first and
     * is ignored here. Batmobi then settles empty, so checkAdvance moves to index 1, finds
     * Facebook already settled and shows it.
     */
    private synchronized void onSlotLoaded(int adType) {

        // Once a slot is shown or the default is chosen, canAdvance is false. Late callbacks then
        // stop here, so the shown card is never replaced.
        if (!canAdvance) return;

        int next = AdSdkInitializer.enabledAdTypes[adOrderIndex];

        if (adType == next)
        {
            checkAdvance();
        }
    }

    /**
     * Maps an ad type constant to its show method. Any other value gets the bundled card.
     */
    private void showAdType(int adType)
    {
        switch (adType)
        {
            case AdSdkInitializer.ADSDK_BATMOBI:
                showBatmobiAd();
                break;
            case AdSdkInitializer.ADSDK_FACEBOOK:
                showFacebookAd();
                break;
            case AdSdkInitializer.ADSDK_ADMOB:
                showAdmobAd();
                break;
            default:
                showDefaultAd();
        }
    }

    private String TAG = "ADActivity";

    /**
     * The order matters. States must exist before loadAds, because a load can settle synchronously
     * and callbacks skip types missing from adStates. Views must be bound first, because the
     * group-one path of loadAds calls showDefaultAd at once.
     */
    private void initAdStates()
    {
        for (int adType : AdSdkInitializer.enabledAdTypes)
        {
            adStates.put(adType, new AdFlags());
        }

        bindViews();
        setupRemoveAdsButton();
        loadAds();
    }

    /**
     * Restarts the cycle after an ad click. It clears the states, rewinds the order, reopens
     * canAdvance, releases the old loader and clears the image gate, so a new ad waits for its own
     * images. The loading view goes back on top before the fresh states are added and the loads
     * start.
     */
    private void resetAds() {

        adStates.clear();
        adOrderIndex = 0;
        canAdvance = true;
        adManager.release();

        iconLoaded = false;
        imageLoaded = false;

        findViewById(R.id.view_loading).setVisibility(View.VISIBLE);

        for (int adType : AdSdkInitializer.enabledAdTypes)
        {
            adStates.put(adType, new AdFlags());
        }

        loadAds();
    }

    /**
     * Caches the card views. This must run before any show method, because they all use these
     * fields without null checks.
     */
    private void bindViews() {

        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);

        statusBarTinter = new StatusBarHelper(this);
        statusBarTinter.setColor(ContextCompat.getColor(this,
                R.color.colorStatusBar));

        adImageView = (ImageView) findViewById(R.id.advertising_iv);
        appIconView = (ImageView) findViewById(R.id.app_icon_iv);
        appNameView = (TextView) findViewById(R.id.app_name_tv);
        appDescriptionView = (TextView) findViewById(R.id.app_description_tv);
        downloadButton = (TextView) findViewById(R.id.download_btn);
        removeAdsButton = (ImageView) findViewById(R.id.btn_remove_ads);
        adContainerView = findViewById(R.id.ad_view);

    }

    /**
     * A purchase launches only when group one is off, billingHelper exists and
     * isSubscriptionSupported reports false. Each launch is tracked with the placement label.
     */
    private void setupRemoveAdsButton() {
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FeatureFlags.isGroupOneEnabled()) {
                    if (billingHelper != null && !billingHelper.isSubscriptionSupported()) {

                        billingHelper.launchPurchaseFlow(PurchaseConfig.removeAdsSku, null);
                        AnalyticsHelper.trackEventWithLabel(ADActivity.this, "remove_ad_buy_show",
                                adTypeNames[placementType % adTypeNames.length]);
                    }
                }
            }
        });
    }

    /**
     * Starts one load per enabled type, in enabledAdTypes order. checkAdvance later picks among
     * the results in that same order.
     */
    private void loadAds() {

        // Group one never builds a loader. The card shows the bundled content, and the adStates
        // entries are never settled.
        if (FeatureFlags.isGroupOneEnabled())
        {
            showDefaultAd();
            return;
        }

        // A new loader is built on each call and given the placement before init.
        adManager = new NativeAdLoader(this);
        adManager.setPlacementType(placementType);
        adManager.init();

        // Types other than the three known constants start no load here.
        for (int adType : AdSdkInitializer.enabledAdTypes)
        {
            switch (adType)
            {
                case AdSdkInitializer.ADSDK_BATMOBI:
                    loadBatmobiAd();
                    break;
                case AdSdkInitializer.ADSDK_FACEBOOK:
                    loadFacebookAd();
                    break;
                case AdSdkInitializer.ADSDK_ADMOB:
                    loadAdmobAd();
                default:
                    break;
            }
        }
    }

    private  void loadAdmobAd()
    {
        // The ad width is the screen width in dp: 1080 px at density 3.0 gives 360. The height is
        // a fixed 300 dp.
        int width = DisplayUtils.getScreenWidth(this);
        float dp = getResources().getDisplayMetrics().density;
        int adWidth = (int) (width / dp);
        int adHeight = 300;

        adManager.loadAdmobExpressAd(new AdCallback() {
            @Override
            public void onLoaded(Object obj) {
                // The callbacks ignore obj and read the view back from the loader. A load reported
                // without a view still settles the slot, only not as visible, so the order can
                // move on.
                admobAdView = adManager.getAdmobExpressAd();

                AdFlags status = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (status != null) {
                    if (admobAdView != null) {
                        status.setVisible(true);
                    } else {
                        status.setVisible(false);
                    }
                    status.setEnabled(true);
                    onSlotLoaded(AdSdkInitializer.ADSDK_ADMOB);
                }
            }

            @Override
            public void onFailed(Object obj) {
                admobAdView = adManager.getAdmobExpressAd();
                AdFlags status = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (status != null) {
                    status.setVisible(false);
                    status.setEnabled(true);
                    onSlotLoaded(AdSdkInitializer.ADSDK_ADMOB);
                }
            }

            @Override
            public void onClicked(Object obj) {
                // A click marks the activity for a fresh cycle when it resumes.
                needsReload = true;
            }
        }, adWidth, adHeight);
        // If the loader has no view right after the request, the slot is settled as empty at once
        // so it cannot hold up the order. A later callback would set the same flags again.
        admobAdView = adManager.getAdmobExpressAd();
        if (admobAdView == null) {
            AdFlags status = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
            if (status != null) {
                status.setVisible(false);
                status.setEnabled(true);
                onSlotLoaded(AdSdkInitializer.ADSDK_ADMOB);
            }
        }

    }

    private void loadBatmobiAd()
    {
        adManager.loadMntAds(1, new BatmobiCallback() {
            @Override
            public void onLoaded(Object obj) {
                mntNative = adManager.getMntNative();
                AdFlags status = adStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                if (status != null) {
                    // The slot is visible only when MntNative returns a non-empty list.
                    // showBatmobiAd repeats this test before it uses get(0).
                    if (mntNative != null && mntNative.getAds() != null && !mntNative.getAds().isEmpty()) {
                        status.setVisible(true);
                    } else {
                        status.setVisible(false);
                    }
                    status.setEnabled(true);
                    onSlotLoaded(AdSdkInitializer.ADSDK_BATMOBI);
                }
            }

            @Override
            public void onFailed(Object obj) {
                mntNative = adManager.getMntNative();
                AdFlags status = adStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                if (status != null) {
                    status.setVisible(false);
                    status.setEnabled(true);
                    onSlotLoaded(AdSdkInitializer.ADSDK_BATMOBI);
                }
            }

            @Override
            public void onClicked(Object obj) {
                needsReload = true;
            }
        });
    }

    private void loadFacebookAd()
    {
        facebookListener = new FacebookAdCallback() {
            @Override
            public void onLoaded(Object obj) {
                Log.e(TAG, "load facebook on adloaded");
                facebookAd = adManager.getFacebookNativeAd();

                AdFlags status = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
                if (status != null) {
                    // Visible requires the ad plus its icon, AdChoices icon and cover image.
                    // showFacebookAd checks the same four conditions, so a slot marked visible
                    // never falls into its fallback branch.
                    if (null == facebookAd ||
                            null == facebookAd.getAdIcon() ||
                            null == facebookAd.getAdChoicesIcon() ||
                            null == facebookAd.getAdCoverImage()) {
                        status.setVisible(false);
                    } else {
                        status.setVisible(true);
                    }

                    status.setEnabled(true);
                    onSlotLoaded(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }

            @Override
            public void onFailed(Object obj) {
                Log.e(TAG, "load facebook on error");
                facebookAd = adManager.getFacebookNativeAd();
                AdFlags status = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);

                if (status != null) {
                    status.setVisible(false);
                    status.setEnabled(true);
                    onSlotLoaded(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }

            @Override
            public void onClicked(Object obj) {
                needsReload = true;
            }
        };
        adManager.loadFacebookAd(facebookListener);
        facebookAd = adManager.getFacebookNativeAd();
        // This is the same immediate empty settle as for AdMob, used when no ad object exists
        // right after the call.
        if (facebookAd == null) {
            AdFlags status = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
            if (status != null) {
                status.setVisible(false);
                status.setEnabled(true);
                onSlotLoaded(AdSdkInitializer.ADSDK_FACEBOOK);
            }
        }
    }

    /**
     * 控制播放的广告，用于轮播广告
     */
    private void checkAdvance()
    {
        // Walks forward from adOrderIndex. It returns and waits if that slot has not settled. It
        // shows the slot if visible, otherwise moves to the next. After the last slot it shows the
        // default. Recursion depth is at most enabledAdTypes.length. Every entry of enabledAdTypes needs
        // a state in adStates. Example with order {1,2,3}: 1 settled empty, 2 settled visible, so
        // the index becomes 1 and slot 2 is shown.
        int nextType = AdSdkInitializer.enabledAdTypes[adOrderIndex];
        AdFlags status = adStates.get(nextType);
        // An unsettled slot ends the walk. Its own callback restarts the walk through
        // onSlotLoaded, since it is then the slot at adOrderIndex.
        if (status.isEnabled())
        {
            if (status.isVisible())
            {
                // 不再加载广告了
                canAdvance = false;
                // canAdvance is cleared before the show, so no later callback can start a second
                // show.
                showAdType(AdSdkInitializer.enabledAdTypes[adOrderIndex]);
            }
            else
            {
                if (adOrderIndex == AdSdkInitializer.enabledAdTypes.length - 1)
                {
                    canAdvance = false;
                    showDefaultAd();
                }
                else
                {
                    adOrderIndex++;
                    checkAdvance();
                }
            }
        }
    }

    private void showAdmobAd() {
        if (admobAdView != null)
        {
            // AdMob needs no image loads, so both gate flags are set true and showAdsIfReady
            // reveals the card right away.
            iconLoaded = true;
            imageLoaded = true;

            // 展示广告
            adContainerView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.INVISIBLE);
            adContainerView.findViewById(R.id.view_admob_ad).setVisibility(View.VISIBLE);
            adContainerView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);

            // 放置AdmobView到layout中
            FrameLayout bannerContainer = (FrameLayout) adContainerView
                    .findViewById(R.id.view_admob_ad);

            // Clearing the frame drops any view from an earlier cycle. A view can have only one
            // parent, and Android throws if it is added while still attached, so its old parent
            // releases it first.
            if (bannerContainer.getChildCount() > 0)
                bannerContainer.removeAllViews();

            if (admobAdView.getParent() != null)
                ((ViewGroup)admobAdView.getParent()).removeView(admobAdView);

            bannerContainer.addView(admobAdView);

            showAdsIfReady();
        }else{
            // With no view, the loading screen is dropped and the card is shown as it is currently
            // filled. The download button opens the MarketIntents intent, and any failure to start
            // it is ignored.
            removeAdsButton.setVisibility(View.GONE);
            findViewById(R.id.view_loading).setVisibility(View.GONE);
            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = MarketIntents.getMarketIntent(ADActivity.this, null);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Bundled card with fixed images and app strings, no ad sign and the remove-ads button hidden.
     * It reveals the card directly and bypasses the image gate.
     */
    private void showDefaultAd() {

        removeAdsButton.setVisibility(View.GONE);

        findViewById(R.id.view_loading).setVisibility(View.GONE);
        findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);

        adContainerView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
        adContainerView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
        adContainerView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);

        adImageView.setImageResource(R.mipmap.ad_e2_name);
        appIconView.setImageResource(R.mipmap.ic_launcher);
        appNameView.setText(R.string.app_name);
        appDescriptionView.setText(R.string.copyright_text);

        downloadButton.setText(R.string.ad_featureapp_download_txt);

        // A null intent does nothing, and any exception from startActivity is swallowed, so a
        // missing store app cannot crash the screen.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = MarketIntents.getMarketIntent(ADActivity.this, null);
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (Exception ignore) {
                    }
                }
            }
        });

    }

    private void showBatmobiAd()
    {
        if (mntNative != null && mntNative.getAds() != null && !mntNative.getAds().isEmpty())
        {
            // 展示广告
            adContainerView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
            adContainerView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
            adContainerView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);

            // Only the first ad in the list is used.
            Ad ad = mntNative.getAds().get(0);

            List<String> creatives = ad.getCreatives(Ad.AD_CREATIVE_SIZE_320X200);
            // Takes the first 320x200 creative URL, or null when the ad has no creative of that
            // size.
            String creativeUrl = creatives.isEmpty() ? null : creatives.get(0);
            String iconUrl = ad.getIcon();
            String title = ad.getName();
            String description = ad.getDescription();
            ad.getRate();


            // Both Glide listeners set their flag on success and on failure alike, so the card
            // appears once both requests end either way. Returning false leaves Glide to put the
            // drawable or error image on the view.
            Glide.with(this)
                    .load(creativeUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.ad_imorekeyboard)
                    .error(R.mipmap.ad_e2_name)
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFromMemoryCache,
                                                boolean isFirstResource) {
                            imageLoaded = true;
                            showAdsIfReady();
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFirstResource) {
                            imageLoaded = true;
                            showAdsIfReady();
                            return false;
                        }
                    })
                    .into(adImageView);

            Glide.with(this)
                    .load(iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.imorekeyboard_logo)
                    .error(R.mipmap.ic_launcher)
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFromMemoryCache, boolean isFirstResource) {
                            iconLoaded = true;
                            showAdsIfReady();
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFirstResource) {
                            iconLoaded = true;
                            showAdsIfReady();
                            return false;
                        }
                    })
                    .into(appIconView);

            appNameView.setText(title);
            appDescriptionView.setText(description);
            downloadButton.setText(R.string.download);

            // The container and the chosen ad go to MntNative only after every view is filled.
            mntNative.registerView(adContainerView, ad);
        }
        else
        {
            // No usable ad: the loading screen is dropped and the store link is wired, as in the
            // other fallbacks.
            removeAdsButton.setVisibility(View.GONE);
            findViewById(R.id.view_loading).setVisibility(View.GONE);
            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = MarketIntents.getMarketIntent(ADActivity.this, null);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                }
            });
        }
    }

    private void showFacebookAd()
    {
        if (null == facebookAd ||
                null == facebookAd.getAdIcon() ||
                null == facebookAd.getAdChoicesIcon() ||
                null == facebookAd.getAdCoverImage()) {
            removeAdsButton.setVisibility(View.GONE);
            findViewById(R.id.view_loading).setVisibility(View.GONE);
            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = MarketIntents.getMarketIntent(ADActivity.this, null);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                }
            });
        } else {

            adContainerView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
            adContainerView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
            // Only the Facebook path shows the ad sign.
            adContainerView.findViewById(R.id.iv_ad_sign).setVisibility(View.VISIBLE);

            String adTitle = facebookAd.getAdTitle();
            String adDescription = facebookAd.getAdBody();
            String iconUrl = facebookAd.getAdIcon().getUrl();
            facebookAd.getAdChoicesIcon().getUrl();
            String coverUrl = facebookAd.getAdCoverImage().getUrl();

            appNameView.setText(adTitle);
            appDescriptionView.setText(adDescription);
            downloadButton.setText(facebookAd.getAdCallToAction());

            Glide.with(this)
                    .load(coverUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.ad_imorekeyboard)
                    .error(R.mipmap.ad_e2_name)
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFromMemoryCache,
                                                boolean isFirstResource) {
                            imageLoaded = true;
                            showAdsIfReady();
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFirstResource) {
                            imageLoaded = true;
                            showAdsIfReady();
                            return false;
                        }
                    })
                    .into(adImageView);

            Glide.with(this)
                    .load(iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.imorekeyboard_logo)
                    .error(R.mipmap.ic_launcher)
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFromMemoryCache, boolean isFirstResource) {
                            iconLoaded = true;
                            showAdsIfReady();
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model,
                                                Target<GlideDrawable> glideTarget,
                                                boolean isFirstResource) {
                            iconLoaded = true;
                            showAdsIfReady();
                            return false;
                        }
                    })
                    .into(appIconView);

            // The AdChoices container is emptied first, so a reload leaves a single AdChoices
            // view. A layout without the container skips this step.
            LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
            if (adChoicesContainer != null) {
                adChoicesContainer.removeAllViews();
                AdChoicesView adChoicesView = new AdChoicesView(this, facebookAd, true);
                adChoicesContainer.addView(adChoicesView);
            }

            // The whole card is registered with the native ad after the texts and image requests
            // are set.
            facebookAd.registerViewForInteraction(adContainerView);
        }
    }

    /**
     * Consumes both flags, so each reveal needs two fresh completions. Example: the cover finishes
     * first, so imageLoaded is true and nothing happens. When the icon then finishes, both are
     * true, the card appears and the flags reset.
     */
    private void showAdsIfReady() {
        if (iconLoaded && imageLoaded) {
            findViewById(R.id.view_loading).setVisibility(View.GONE);
            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);
            iconLoaded = false;
            imageLoaded = false;

            if (!FeatureFlags.isGroupOneEnabled()) {
                removeAdsButton.setVisibility(View.VISIBLE);
                AnalyticsHelper.trackEventWithLabel(this, "remove_ad_entrance_show",
                        adTypeNames[placementType % adTypeNames.length]);

                // The button slides from its own width to its resting place over 700 ms. For
                // example, a width of 96 px starts it 96 px to the right. A button not yet laid
                // out reports width 0 and does not move.
                int width = removeAdsButton.getWidth();
                ObjectAnimator animator = ObjectAnimator.ofFloat(removeAdsButton, "translationX", width, 0);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.setDuration(700);
                animator.start();
            }
        }
    }

    @Override
    public void onPurchaseResult(Purchase purchase, boolean isOldPurchase) {

    }

    @Override
    public Context getContext() {
        // Returns the activity itself to satisfy the BillingListener contract.
        return this;
    }

    @Override
    public void onInventoryLoaded() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first. Only results it does not handle reach the superclass.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode,
                resultCode,
                data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.iv_close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout is set, so the loader and the analytics labels use it. The
        // default is 1.
        placementType = getIntent().getIntExtra(MainActivity.EXTRA_FROM, 1);

        setContentView(R.layout.activity_ad);

        // Group one skips billing entirely: the ownership flags are not refreshed and
        // billingHelper stays null.
        if (!FeatureFlags.isGroupOneEnabled()) {
            // Loads the stored ownership of both remove-ads SKUs into the static PurchaseConfig
            // flags.
            PurchaseConfig.removeAdsOwned = SecurePrefs.isFeatureEnabled(this,
                    PurchaseConfig.removeAdsSku);
            PurchaseConfig.removeAdsDiscountOwned = SecurePrefs.isFeatureEnabled(this,
                    PurchaseConfig.removeAdsDiscountSku);

            billingHelper = new BillingManager(this);
        }

        // Must follow setContentView, because it binds views and may show the default card at
        // once.
        initAdStates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases each SDK object this activity holds, and clears the references to Batmobi and
        // Facebook.
        if (mntNative != null) {
            mntNative.clean();
            mntNative = null;
        }

        if (adManager != null) {
            adManager.release();
        }

        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }


        if(null != facebookAd){
            facebookAd.destroy();
            facebookAd = null;
        }

        if(null != facebookListener){
            facebookListener = null;
        }

        if (null != admobAdView) {
            admobAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startSession in onResume.
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.startSession(this);

        // Set by any ad click, so the user sees a fresh ad on return. The flag is cleared after
        // the reset.
        if (needsReload) {
            resetAds();
            needsReload = false;
        }

    }
}
