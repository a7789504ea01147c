/*
 * Runs the launch screen: a progress bar fills over a fixed number of timer ticks while native ads
 * from each SDK in AdSdkInitializer.enabledAdTypes load in parallel through one NativeAdLoader.
 * The ad shown is the earliest SDK in that array's order that has content, once every SDK before
 * it has reported. Each load callback records its outcome in adStates and calls onAdReady, which
 * moves the order forward only when the reporting SDK is the one at adOrderIndex, so a slower SDK
 * that comes first still wins over a faster later one. When no SDK has content, or feature group
 * one is on, skipAd fades the welcome background and goToNext opens the next screen; the progress
 * timeout does the same if no ad was shown. Clicking an ad sets needsReload so onResume loads a
 * fresh set, and onDestroy releases the SDK objects and the billing manager.
 */
package com.talbevel.contacts;

import billing.Purchase;

import com.bumptech.glide.Glide;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ads.AdSdkInitializer;
import ads.NativeAdLoader;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.ads.callback.AdCallback;
import app.ads.callback.BatmobiCallback;
import app.ads.callback.FacebookAdCallback;
import app.ads.state.AdFlags;
import app.features.FeatureFlags;
import app.sharing.AnalyticsHelper;
import app.sharing.DisplayUtils;
import app.sharing.MarketIntents;
import app.sharing.PrefUtils;
import app.sharing.ResourceUtils;
import app.sharing.SecurePrefs;
import app.sharing.StatusBarHelper;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.aoemo.emojicontact.fb.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.welriren.Ad;
import com.welriren.MntNative;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LaunchActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.BillingListener {
    /**
     * Tag for the Log.e calls in the Facebook load callbacks.
     */
    private String logTag = "LaunchActivity";

    private StatusBarHelper statusBarTint;

    private BillingManager billingManager;

    private FrameLayout welcomeBackground;
    private ImageView emojiView;

    private ImageView welcomeTextView;

    /**
     * Frame number of the launch animation; animRunnable advances it from 1 to frameCount, one
     * frame every frameInterval ms, so the whole sequence lasts 16 × 80 = 1280 ms.
     */
    private int frameIndex = 0;
    private final int frameInterval = 80;
    private final int frameCount = 16;
    private Handler animHandler = new Handler();
    private Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            // Incremented before use, so the first frame drawn is launch_animate1 and the last is
            // launch_animate16.
            frameIndex++;
            if (frameIndex <= frameCount) {
                // Frames are drawn only for the Play variant; other variants keep the timer
                // running with no image change, so the fade below still starts at the same moment.
                if (PurchaseConfig.isPlayVariant) {
                    String animName = "launch_animate" + frameIndex;
                    // Looks the frame up by name among mipmap resources; a result of 0 or less
                    // means no such resource, and the previous frame stays.
                    int res = ResourceUtils.getResourceId(LaunchActivity.this, animName, "mipmap");
                    if (res > 0) {
                        emojiView.setBackgroundResource(res);
                    }
                }

                // Reposted only while frames remain, so the tick after the last frame is not
                // scheduled again.
                animHandler.postDelayed(this, frameInterval);
            }

            // On tick 17 the animation stops, the welcome background fades from opaque to
            // transparent over 1000 ms, and the next screen opens after the same 1000 ms so
            // navigation follows the fade.
            if (frameIndex > frameCount) {
                stopAnimation();

                welcomeBackground.setAlpha(1.0f);
                welcomeBackground.animate().alpha(0.0f).setDuration(1000).start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToNext();
                    }
                }, 1000);
            }
        }
    };

    private Handler delayHandler = new Handler();

    private Handler timerHandler = new Handler();
    private int adStepIndex = 0;

    private int retryCount = 10;

    private int loadAttempts = 0;
    private int maxLoadAttempts = 5;

    private SeekBar loadProgressBar;
    private int progressMax = 60;
    private static int splashTimeout = 1000;
    private static int pollInterval = 500;
    private static int progressScale = 100;
    private static int progressInterval = 10;
    private int progressTarget = 100;
    private int progressCount = 0;
    private int progressDuration = 1000;
    private Handler progressHandler = new Handler();
    /**
     * Drives loadProgressBar and also acts as the splash timeout: it reposts itself every
     * progressInterval ms until progressCount reaches progressDuration, which is 1000 ticks of 10
     * ms, about 10 s when the main thread keeps up.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            progressCount++;
            // The 1.0f forces float division; integer division would give 0 until the very last
            // tick. Example: tick 250 gives 250 / 1000 × 100 = 25.
            int progress = (int) (1.0f * progressCount / progressDuration * progressTarget);
            loadProgressBar.setProgress(progress);

            // At the last tick the timer stops; if an ad is showing, the screen stays until Close
            // or Back, otherwise it moves on 1 s later.
            if (progressCount >= progressDuration) {
                progressHandler.removeCallbacks(progressRunnable);

                if (!adShown) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            goToNext();
                        }
                    }, 1000);
                }
            } else {
                progressHandler.postDelayed(progressRunnable, progressInterval);
            }
        }
    };

    /**
     * Created anew by each loadAds call and shared by all SDK loads; the load callbacks read each
     * SDK's result through its getters.
     */
    private NativeAdLoader adLoader;

    /**
     * Set when the ad's main image and app icon have finished loading or failed;
     * revealRemoveButton waits for both, and showAdmobAd sets both at once because the express
     * view draws itself.
     */
    private boolean imageLoaded;
    private boolean iconLoaded;

    /**
     * Passed to NativeAdLoader.setPlacementType in loadAds; onCreate sets it to the same 5 again
     * before initAds.
     */
    private int placementType = 5;

    /**
     * Label sent with each analytics event from this screen.
     */
    private String screenName = "启动全屏";

    /**
     * Set by any ad click callback; onResume then calls resetAds and clears it, so coming back
     * from a clicked ad shows a new set.
     */
    private boolean needsReload;

    private View closeButton;

    /**
     * Index into AdSdkInitializer.enabledAdTypes of the SDK the chain is waiting on; it only moves
     * forward, past SDKs that reported no content.
     */
    private int adOrderIndex = 0;
    /**
     * True until the chain decides to show an ad or skip; onAdReady ignores every report once it
     * is false.
     */
    private boolean adPending = true;
    /**
     * Set when an ad is shown; it keeps the progress timeout from navigating away and lets Back
     * leave.
     */
    private boolean adShown = false;
    /**
     * One AdFlags per enabled SDK type. Every load callback sets enabled to mark that the SDK has
     * reported and visible when it has content; checkAndShowAd waits while enabled is false.
     */
    private Map<Integer, AdFlags> adStates = new HashMap<>();

    /**
     * Synchronized so two reports cannot run the chain at the same time. A report from an SDK
     * later in the order is only recorded in adStates and is acted on when the chain reaches it.
     * Example with order [A, B]: B loads first and is ignored here; A then fails, the chain moves
     * to B, finds it enabled and visible, and shows B.
     */
    private synchronized void onAdReady(int adType) {
        if (adPending && adType == AdSdkInitializer.enabledAdTypes[adOrderIndex]) {
            checkAndShowAd();
        }
    }

    /**
     * Walks the order from adOrderIndex: returns and waits if the current SDK has not reported,
     * shows it if it has content, skips all ads if it is the last one without content, or else
     * advances and recurses to the next SDK, so the depth is at most the number of enabled types.
     */
    private void checkAndShowAd() {
        int currentAdType = AdSdkInitializer.enabledAdTypes[adOrderIndex];
        AdFlags adFlags = adStates.get(currentAdType);
        if (!adFlags.isEnabled()) {
            return;
        }
        if (adFlags.isVisible()) {
            adPending = false;
            adShown = true;
            showAd(AdSdkInitializer.enabledAdTypes[adOrderIndex]);
        } else if (adOrderIndex == AdSdkInitializer.enabledAdTypes.length - 1) {
            adPending = false;
            skipAd();
        } else {
            adOrderIndex++;
            checkAndShowAd();
        }
    }

    /**
     * Reveals view_show_ad and stops the frame animation before filling in the chosen SDK's
     * layout; a type with no case falls back to skipAd.
     */
    private void showAd(int adType) {
        findViewById(R.id.view_show_ad).setVisibility(View.VISIBLE);
        stopAnimation();

        switch (adType) {
            case AdSdkInitializer.ADSDK_ADMOB:
                showAdmobAd();
                break;
            case AdSdkInitializer.ADSDK_FACEBOOK:
                showFacebookAd();
                break;
            case AdSdkInitializer.ADSDK_BATMOBI:
                showMntAd();
                break;
            default:
                skipAd();
                break;
        }
    }

    private void stopAnimation() {
        animHandler.removeCallbacks(animRunnable);
    }

    private void goToNext() {
        // This activity is finished before the next one starts. The first screen is
        // GuidanceActivity while "key_first_launch" is unset or true, and MainActivity otherwise.
        // Close, Back, the skip delay and the progress timeout can each get here: only the first opens it.
        if (isFinishing()) return;
        finish();

        Intent intent = null;
        if (PrefUtils.getBooleanPref(this, "key_first_launch", true)) {
            intent = new Intent(LaunchActivity.this, GuidanceActivity.class);
        } else {
            intent = new Intent(LaunchActivity.this, MainActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The AdFlags entries must exist before loadAds, because its immediate checks and the
     * callbacks call onAdReady and checkAndShowAd dereferences adStates.get directly. Views are
     * bound first for the same reason: a report can reach showAd before loadAds returns.
     */
    private void initAds() {
        for (int adType : AdSdkInitializer.enabledAdTypes) {
            adStates.put(adType, new AdFlags());
        }

        bindViews();
        setupRemoveAdsButton();
        loadAds();
    }

    /**
     * Starts the ad decision again after an ad click: clears the per-SDK flags, returns to the
     * first SDK in the order, releases the old loader and resets the image gate before loadAds
     * builds a new loader.
     */
    private void resetAds() {
        adStates.clear();
        adOrderIndex = 0;
        adPending = true;

        adLoader.release();

        iconLoaded = false;
        imageLoaded = false;

        for (int adType : AdSdkInitializer.enabledAdTypes) {
            adStates.put(adType, new AdFlags());
        }

        loadAds();
    }

    private ImageView adImageView;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView appDescriptionView;
    private TextView downloadButton;
    private View adContainer;
    private ImageView removeAdsButton;
    private void bindViews() {
        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);

        statusBarTint = new StatusBarHelper(this);
        statusBarTint.setColor(ContextCompat.getColor(this, R.color.colorStatusBar));

        adImageView = (ImageView) findViewById(R.id.advertising_iv);
        appIconView = (ImageView) findViewById(R.id.app_icon_iv);
        appNameView = (TextView) findViewById(R.id.app_name_tv);
        appDescriptionView = (TextView) findViewById(R.id.app_description_tv);
        downloadButton = (TextView) findViewById(R.id.download_btn);
        removeAdsButton = (ImageView) findViewById(R.id.btn_remove_ads);
        adContainer = findViewById(R.id.ad_view);
    }

    /**
     * The purchase flow starts only with group one off, a billing manager present and
     * isSubscriptionSupported() returning false; otherwise a tap does nothing, and the analytics
     * event is sent only when the flow is launched.
     */
    private void setupRemoveAdsButton() {
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FeatureFlags.isGroupOneEnabled() && billingManager != null && !billingManager.isSubscriptionSupported()) {
                    billingManager.launchPurchaseFlow(PurchaseConfig.removeAdsSku, null);
                    AnalyticsHelper.trackEventWithLabel(LaunchActivity.this, "remove_ad_buy_show", screenName);
                }
            }
        });
    }

    /**
     * With group one on, no loader is created and the screen goes straight to skipAd. Otherwise
     * every enabled SDK is asked to load at once; which one shows is decided later by
     * checkAndShowAd, not by which answers first.
     */
    private void loadAds() {
        if (FeatureFlags.isGroupOneEnabled()) {
            skipAd();
        } else {
            adLoader = new NativeAdLoader(this);
            adLoader.setPlacementType(placementType);
            adLoader.init();

            for (int adType : AdSdkInitializer.enabledAdTypes) {
                switch (adType) {
                    case AdSdkInitializer.ADSDK_ADMOB:
                        loadAdmobAd();
                        break;
                    case AdSdkInitializer.ADSDK_FACEBOOK:
                        loadFacebookAd();
                        break;
                    case AdSdkInitializer.ADSDK_BATMOBI:
                        loadMntAd();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private NativeExpressAdView admobAdView;
    /**
     * Requests an express ad as wide as the screen in dp and 300 tall. Example: 1080 px at density
     * 3.0 gives a width of 360.
     */
    private void loadAdmobAd() {
        int screenW = DisplayUtils.getScreenWidth(this);
        float density = getResources().getDisplayMetrics().density;

        adLoader.loadAdmobExpressAd(new AdCallback() {
            @Override
            public void onClicked(Object data) {
                // A click only marks that a reload is due when the activity resumes.
                needsReload = true;
            }

            @Override
            public void onFailed(Object data) {
                // A failure still counts as a report, enabled with no content, so the chain can
                // move past AdMob instead of waiting on it.
                admobAdView = adLoader.getAdmobExpressAd();

                AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (adFlags != null) {
                    adFlags.setVisible(false);
                    adFlags.setEnabled(true);

                    onAdReady(AdSdkInitializer.ADSDK_ADMOB);
                }
            }

            @Override
            public void onLoaded(Object data) {
                // Content counts only if the loader hands back a view.
                admobAdView = adLoader.getAdmobExpressAd();

                AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (adFlags != null) {
                    if (admobAdView != null) {
                        adFlags.setVisible(true);
                    } else {
                        adFlags.setVisible(false);
                    }

                    adFlags.setEnabled(true);

                    onAdReady(AdSdkInitializer.ADSDK_ADMOB);
                }
            }
        }, (int) (screenW / density), 300);

        // Checked right after the request: if the loader has no view yet, AdMob is reported empty
        // now. A later onLoaded still updates its flags, but the chain acts on it only while it is
        // still waiting on AdMob.
        admobAdView = adLoader.getAdmobExpressAd();
        if (admobAdView == null) {
            AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
            if (adFlags != null) {
                adFlags.setVisible(false);
                adFlags.setEnabled(true);

                onAdReady(AdSdkInitializer.ADSDK_ADMOB);
            }
        }
    }

    private MntNative mntNativeAd;
    private void loadMntAd() {
        // Requests one ad. There is no immediate check after this call, so when Batmobi's turn
        // comes the chain waits for onLoaded or onFailed.
        adLoader.loadMntAds(1, new BatmobiCallback() {
            @Override
            public void onClicked(Object data) {
                needsReload = true;
            }

            @Override
            public void onFailed(Object data) {
                mntNativeAd = adLoader.getMntNative();

                AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                if (adFlags != null) {
                    adFlags.setVisible(false);
                    adFlags.setEnabled(true);

                    onAdReady(AdSdkInitializer.ADSDK_BATMOBI);
                }
            }

            @Override
            public void onLoaded(Object data) {
                mntNativeAd = adLoader.getMntNative();

                AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                if (adFlags != null) {
                    // Counted as content only when the native object is non-null and its ad list
                    // holds an ad.
                    if (mntNativeAd != null && mntNativeAd.getAds() != null && !mntNativeAd.getAds().isEmpty()) {
                        adFlags.setVisible(true);
                    } else {
                        adFlags.setVisible(false);
                    }

                    adFlags.setEnabled(true);

                    onAdReady(AdSdkInitializer.ADSDK_BATMOBI);
                }
            }
        });
    }

    private NativeAd fbNativeAd;
    /**
     * Kept in a field so onDestroy can drop it.
     */
    private FacebookAdCallback fbAdListener;
    private void loadFacebookAd() {
        fbAdListener = new FacebookAdCallback() {
            @Override
            public void onClicked(Object data) {
                needsReload = true;
            }

            @Override
            public void onFailed(Object data) {

                Log.e(logTag, "load facebook on error");
                fbNativeAd = adLoader.getFacebookNativeAd();

                AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
                if (adFlags != null) {
                    adFlags.setVisible(false);
                    adFlags.setEnabled(true);

                    onAdReady(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }

            @Override
            public void onLoaded(Object data) {

                Log.e(logTag, "load facebook on adloaded");
                fbNativeAd = adLoader.getFacebookNativeAd();

                AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
                if (adFlags != null) {
                    // Icon, AdChoices icon and cover must be non-null. showFacebookAd rechecks the
                    // same three before reading them.
                    if (fbNativeAd != null && fbNativeAd.getAdIcon() != null
                            && fbNativeAd.getAdChoicesIcon() != null && fbNativeAd.getAdCoverImage() != null) {
                        adFlags.setVisible(true);
                    } else {
                        adFlags.setVisible(false);
                    }

                    adFlags.setEnabled(true);

                    onAdReady(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }
        };

        // Same immediate check as AdMob: with no ad object right after the request, Facebook is
        // reported empty straight away.
        adLoader.loadFacebookAd(fbAdListener);

        fbNativeAd = adLoader.getFacebookNativeAd();
        if (fbNativeAd == null) {
            AdFlags adFlags = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
            if (adFlags != null) {
                adFlags.setVisible(false);
                adFlags.setEnabled(true);

                onAdReady(AdSdkInitializer.ADSDK_FACEBOOK);
            }
        }
    }

    /**
     * Shows the first Batmobi ad. With no ad it instead shows the empty ad frame, whose download
     * button opens the store through MarketIntents, and keeps the remove-ads button hidden.
     */
    private void showMntAd() {
        if (mntNativeAd == null || mntNativeAd.getAds() == null || mntNativeAd.getAds().isEmpty()) {
            removeAdsButton.setVisibility(View.GONE);

            findViewById(R.id.view_loading).setVisibility(View.GONE);
            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MarketIntents.getMarketIntent(LaunchActivity.this, null);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            // no app can handle the store intent
                        }
                    }
                }
            });

            return;
        }

        adContainer.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
        adContainer.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
        // INVISIBLE hides the ad sign but keeps its space in the layout; the Facebook layout shows
        // it.
        adContainer.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);

        Ad ad = mntNativeAd.getAds().get(0);

        List<String> creatives = ad.getCreatives(Ad.AD_CREATIVE_SIZE_320X200);
        // The first 320x200 creative is the banner URL, or null when the list is empty.
        String bannerUrl = creatives.isEmpty() ? null : creatives.get(0);
        String appIconUrl = ad.getIcon();
        String appNameStr = ad.getName();
        String appDescriptionStr = ad.getDescription();
        ad.getRate();

        // Both listeners set their flag on success and on failure, so a broken image still lets
        // revealRemoveButton fire; returning false leaves Glide to set the loaded or error
        // drawable itself.
        Glide.with(this).load(bannerUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.ad_imorekeyboard)
                .error(R.mipmap.ad_e2_name).crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        imageLoaded = true;
                        revealRemoveButton();
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        imageLoaded = true;
                        revealRemoveButton();
                        return false;
                    }
                })
                .into(adImageView);

        // Same pattern for the icon; whichever of the two loads finishes second triggers the
        // reveal.
        Glide.with(this).load(appIconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.imorekeyboard_logo)
                .error(R.mipmap.ic_launcher).crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        iconLoaded = true;
                        revealRemoveButton();
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        iconLoaded = true;
                        revealRemoveButton();
                        return false;
                    }
                })
                .into(appIconView);

        appNameView.setText(appNameStr);
        appDescriptionView.setText(appDescriptionStr);
        downloadButton.setText(R.string.download);

        // batmobi register view
        mntNativeAd.registerView(adContainer, ad);
    }

    /**
     * Shows the Facebook ad with the same empty fallback as showMntAd; the null checks match those
     * onLoaded uses to mark content, so the getters read below are non-null.
     */
    private void showFacebookAd() {
        if (fbNativeAd == null || fbNativeAd.getAdIcon() == null
                || fbNativeAd.getAdChoicesIcon() == null || fbNativeAd.getAdCoverImage() == null) {
            removeAdsButton.setVisibility(View.GONE);
            findViewById(R.id.view_loading).setVisibility(View.GONE);

            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MarketIntents.getMarketIntent(LaunchActivity.this, null);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            // no app can handle the store intent
                        }
                    }
                }
            });

            return;
        }

        adContainer.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
        adContainer.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
        // Unlike the Batmobi layout, the ad sign is shown for Facebook.
        adContainer.findViewById(R.id.iv_ad_sign).setVisibility(View.VISIBLE);

        String appNameStr = fbNativeAd.getAdTitle();
        String appDescriptionStr = fbNativeAd.getAdBody();
        String appIconUrl = fbNativeAd.getAdIcon().getUrl();
        fbNativeAd.getAdChoicesIcon().getUrl();
        String buttonStr = fbNativeAd.getAdCallToAction();

        String imageUrl = fbNativeAd.getAdCoverImage().getUrl();

        appNameView.setText(appNameStr);
        appDescriptionView.setText(appDescriptionStr);
        // The ad's call-to-action text replaces the fixed download label used for Batmobi.
        downloadButton.setText(buttonStr);

        Glide.with(this).load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.ad_imorekeyboard)
                .error(R.mipmap.ad_e2_name).crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        imageLoaded = true;
                        revealRemoveButton();
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        imageLoaded = true;
                        revealRemoveButton();
                        return false;
                    }
                })
                .into(adImageView);

        Glide.with(this).load(appIconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.imorekeyboard_logo)
                .error(R.mipmap.ic_launcher).crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        iconLoaded = true;
                        revealRemoveButton();
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        iconLoaded = true;
                        revealRemoveButton();
                        return false;
                    }
                })
                .into(appIconView);

        // remove children at first
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        // Clearing before adding keeps a single AdChoices view when the ad is shown again after a
        // reload.
        if (adChoicesContainer != null) {
            adChoicesContainer.removeAllViews();

            // register view to container
            AdChoicesView adChoicesView = new AdChoicesView(LaunchActivity.this, fbNativeAd, true);
            adChoicesContainer.addView(adChoicesView);
        }

        // facebook register
        fbNativeAd.registerViewForInteraction(adContainer);
    }

    /**
     * The express view renders itself, so both image flags are set and revealRemoveButton fires at
     * once.
     */
    private void showAdmobAd() {
        if (admobAdView != null) {
            adContainer.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.INVISIBLE);
            adContainer.findViewById(R.id.view_admob_ad).setVisibility(View.VISIBLE);
            adContainer.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);

            iconLoaded = true;
            imageLoaded = true;

            FrameLayout nativeAdContainer = (FrameLayout) adContainer.findViewById(R.id.view_admob_ad);
            if (nativeAdContainer.getChildCount() > 0) {
                nativeAdContainer.removeAllViews();
            }

            // A view can have only one parent and addView throws IllegalStateException otherwise,
            // so the view is detached from any earlier parent first.
            if (admobAdView.getParent() != null) {
                ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
            }
            nativeAdContainer.addView(admobAdView);

            revealRemoveButton();
        } else {
            removeAdsButton.setVisibility(View.GONE);

            findViewById(R.id.view_loading).setVisibility(View.GONE);
            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MarketIntents.getMarketIntent(LaunchActivity.this, null);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            // no app can handle the store intent
                        }
                    }
                }
            });
        }
    }

    /**
     * Acts once both images have settled: swaps the loading view for the ad, clears the two flags
     * so the next ad needs both again, and with group one off slides the remove-ads button in from
     * one button-width to the right over 700 ms.
     */
    private void revealRemoveButton() {
        if (iconLoaded && imageLoaded) {
            findViewById(R.id.view_loading).setVisibility(View.GONE);
            findViewById(R.id.frame_ad).setVisibility(View.VISIBLE);

            iconLoaded = false;
            imageLoaded = false;

            if (!FeatureFlags.isGroupOneEnabled()) {
                removeAdsButton.setVisibility(View.VISIBLE);
                AnalyticsHelper.trackEventWithLabel(LaunchActivity.this, "remove_ad_entrance_show", screenName);

                int width = removeAdsButton.getWidth();
                ObjectAnimator animator = ObjectAnimator.ofFloat(removeAdsButton, "translationX", width, 0);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.setDuration(700);
                animator.start();
            }
        }
    }

    /**
     * Taken when no ad will be shown: hides the ad frame, stops the animation, fades the
     * background out over 1000 ms and opens the next screen after the same delay.
     */
    private void skipAd() {
        findViewById(R.id.frame_ad).setVisibility(View.INVISIBLE);
        stopAnimation();

        welcomeBackground.setAlpha(1.0f);
        welcomeBackground.animate().alpha(0.0f).setDuration(1000).start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goToNext();
            }
        }, 1000);
    }

    /**
     * Supplies the activity as the Context that the BillingListener interface requires.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onInventoryLoaded() {

    }

    @Override
    public void onPurchaseResult(Purchase purchase, boolean success) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the billing manager handles stop here; the rest go to the default handling.
        if (billingManager == null || billingManager.handleActivityResult(requestCode, resultCode, data)) {

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the chain is still waiting on an SDK; once an ad is shown or the
        // chain has ended, it leaves as Close does.
        if ((adShown || !adPending)) {
            goToNext();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                goToNext();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PurchaseConfig.debugFlag = true;

        setContentView(R.layout.activity_launch);
        welcomeBackground = (FrameLayout) this.findViewById(R.id.welcomeBackground);
        emojiView = (ImageView) this.findViewById(R.id.emojiImageView);
        welcomeTextView = (ImageView) this.findViewById(R.id.welcomeText);
        loadProgressBar = (SeekBar) this.findViewById(R.id.seekbar_load_ad);
        // Returning true consumes every touch on the masking view, so the progress bar cannot be
        // dragged.
        this.findViewById(R.id.view_masking_seekbar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The Fbm variant hides the emoji and welcome image, leaving only the background.
        if (PurchaseConfig.isFbmVariant) {
            emojiView.setVisibility(View.GONE);
            welcomeTextView.setVisibility(View.GONE);
        }

        // The progress timer starts before any ad loading, so the screen moves on even if no SDK
        // ever reports.
        startProgress();

        placementType = 5;
        // Ownership of the remove-ads products is read from SecurePrefs into PurchaseConfig, and
        // the billing manager exists only with group one off; setupRemoveAdsButton checks for it
        // at tap time.
        if (!FeatureFlags.isGroupOneEnabled()) {
            PurchaseConfig.removeAdsOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.removeAdsSku);
            PurchaseConfig.removeAdsDiscountOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.removeAdsDiscountSku);
            billingManager = new BillingManager(this);
        }
        initAds();
    }

    private void startProgress() {
        progressHandler.postDelayed(progressRunnable, 0);
    }

    @Override
    protected void onDestroy() {
        // Releases the Batmobi ad, the loader, the billing manager, the Facebook ad and the AdMob
        // view, each only if it was created.
        super.onDestroy();

        if (mntNativeAd != null) {
            mntNativeAd.clean();
            mntNativeAd = null;
        }
        if (adLoader != null) {
            adLoader.release();
        }

        if (billingManager != null) {
            billingManager.dispose();
            billingManager = null;
        }

        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd = null;
        }

        if (fbAdListener != null) {
            fbAdListener = null;
        }

        if (admobAdView != null) {
            admobAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with startSession in onResume, so each visible period is one analytics session.
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.startSession(this);

        // Reloads only after returning from an ad click; resetAds restarts the chain from the
        // first SDK in the order.
        if (needsReload) {
            resetAds();
            needsReload = false;
        }
    }
}
