/*
 * Builds a native-ad panel from ad_layout and fills it with a waterfall over
 * AdSdkInitializer.enabledAdTypes. Every enabled platform starts loading at once, but results are
 * shown strictly in list order. Each load callback records in adStates whether its result arrived
 * and whether it is usable. tryShowAd then lets tryNextAd step adTypeIndex past unusable results
 * until one can be shown, or shows an in-app fallback card when the list runs out. Facebook and
 * Batmobi ads load two images through Glide and tryRevealAd uncovers the panel only after both
 * finish. init must run before reload, retryIfPending or updateRemoveAdsButton, and destroy ends
 * the holder's use.
 */
package ads;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;

import com.aoemo.emojicontact.fb.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.talbevel.contacts.BillingManager;
import com.talbevel.contacts.PurchaseConfig;
import com.welriren.Ad;
import com.welriren.MntNative;

import app.ads.callback.AdCallback;
import app.ads.callback.BatmobiCallback;
import app.ads.callback.FacebookAdCallback;
import app.ads.state.AdFlags;
import app.features.FeatureFlags;
import app.sharing.AnalyticsHelper;
import app.sharing.MarketIntents;
import app.sharing.StatusBarHelper;

import java.util.HashMap;
import java.util.Map;

public class NativeAdHolder {

    /**
     * Must be an Activity by the time init runs, since bindViews casts it; destroy sets it to
     * null.
     */
    private Context context;
    private View rootView;

    private StatusBarHelper statusBarHelper;

    private TextView errorText;
    private ImageView advertisingImage;
    private ImageView appIconImage;
    private TextView appNameText;
    private TextView appDescriptionText;
    private RatingBar ratingBar;
    private TextView downloadButton;
    private ImageView removeAdsButton;
    private View adView;
    private View loadingView;

    /**
     * Created anew on each loadAds call that gets past the feature-flag check; stays null while
     * group one is enabled.
     */
    private NativeAdLoader adLoader;

    /**
     * Billing hook for the remove-ads button; without it a click does nothing. destroy disposes
     * and clears it.
     */
    BillingManager listener;

    /**
     * Set when the icon or the big image of a Facebook or Batmobi ad finishes loading, on success
     * or failure. Both must be true for tryRevealAd to open the panel, and it resets them.
     */
    private boolean iconLoaded;
    private boolean imageLoaded;

    /**
     * Index into titles for analytics labels and the loader's placement type; must stay within 0
     * to 3 or the titles lookups throw.
     */
    private int titleIndex = 0;
    /**
     * 根据titleIndex 区分 当前哪个activity展示广告
     */
    private String[] titles = new String[] {"FeatureApp", "Androidemojiicon", "Preview", "设置菜单"};
    /**
     * Latest ad objects read back from the loader in each callback; the show methods draw from
     * these.
     */
    private NativeAd facebookAd;
    private MntNative mntNative;
    private NativeExpressAdView admobAdView;

    /**
     * Position in enabledAdTypes of the platform the waterfall is waiting on. It only grows until
     * reload sets it back to 0.
     */
    private int adTypeIndex = 0;
    /**
     * True until tryNextAd settles on an ad or on the fallback. After that, late callbacks still
     * update flags but show nothing.
     */
    private boolean awaitingAd = true;

    /**
     * enabled means a load result arrived; visible means that result can be shown. Callbacks skip
     * platforms missing from the map.
     */
    private Map<Integer, AdFlags> adStates = new HashMap<>();  // 各广告平台的加载状态

    // 广告被点击后置位，retryIfPending 时重新加载
    private boolean pendingReload;

    /**
     * Looks up views in the inflated root; views inside ad_view are also reached through adView.
     */
    private View findView(int resourceId) {
        return rootView.findViewById(resourceId);
    }

    /**
     * Inflates without a parent, so whoever calls getView attaches the panel. No views are bound
     * until init.
     */
    public NativeAdHolder(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ad_layout, null);
    }

    interface AdLoadListener extends FacebookAdCallback {
    }

    private AdLoadListener facebookListener;

    /**
     * Entry point for every load result. Only the platform at the current waterfall position can
     * move it forward; a later platform's result waits in adStates until tryNextAd reaches it.
     * Example with {FACEBOOK, ADMOB}: AdMob loads first, and tryShowAd(3) sees that index 0 holds
     * 2, so it does nothing. When Facebook then fails, tryShowAd(2) runs tryNextAd, which steps to
     * index 1 and shows the stored AdMob ad.
     */
    private synchronized void tryShowAd(int showAdType) {
        if (awaitingAd) {
            if (showAdType == AdSdkInitializer.enabledAdTypes[adTypeIndex])
                tryNextAd();
        }
    }

    /**
     * Unknown codes fall through to the in-app fallback card.
     */
    private void showAdType(int adType) {
        switch (adType) {
            default:
                showFallback();
                break;
            case AdSdkInitializer.ADSDK_BATMOBI:
                showBatmobiAd();
                break;
            case AdSdkInitializer.ADSDK_FACEBOOK:
                showFacebookAd();
                break;
            case AdSdkInitializer.ADSDK_ADMOB:
                showAdmobAd();
                break;

        }
    }

    /**
     * A purchase starts only when group one is off, a billing listener is set and that listener
     * reports no subscription support. The analytics label comes from titles[titleIndex].
     */
    private void setupRemoveAdsClick() {
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FeatureFlags.isGroupOneEnabled() && listener != null && !listener.isSubscriptionSupported()) {
                    listener.launchPurchaseFlow(PurchaseConfig.removeAdsSku, null);
                    AnalyticsHelper.trackEventWithLabel(context, "remove_ad_buy_show", titles[titleIndex]);
                }
            }
        });
    }

    /**
     * The cast requires context to be an Activity. Every show method relies on the fields bound
     * here.
     */
    private void bindViews() {
        statusBarHelper = new StatusBarHelper((Activity) context);
        statusBarHelper.setColor(ContextCompat.getColor(context, R.color.colorStatusBar));
        loadingView = findView(R.id.loading);
        errorText = (TextView) findView(R.id.error_msg_tv);
        advertisingImage = (ImageView) findView(R.id.advertising_iv);
        appIconImage = (ImageView) findView(R.id.app_icon_iv);
        appNameText = (TextView) findView(R.id.app_name_tv);
        appDescriptionText = (TextView) findView(R.id.app_description_tv);
        ratingBar = (RatingBar) findView(R.id.ratingbar);
        downloadButton = (TextView) findView(R.id.download_btn);
        removeAdsButton = (ImageView) findView(R.id.btn_remove_ads);
        adView = findView(R.id.ad_view);
    }

    /**
     * With group one enabled, no SDK is touched and the fallback card is shown at once. Otherwise
     * a fresh loader is given the placement before any request, and all enabled platforms start
     * loading together in enabledAdTypes order; their callbacks feed the waterfall.
     */
    private void loadAds() {
        if (FeatureFlags.isGroupOneEnabled()) {
            showFallback();
            return;
        }
        adLoader = new NativeAdLoader(context);
        adLoader.setPlacementType(titleIndex);
        adLoader.init();
        for (int adType : AdSdkInitializer.enabledAdTypes) {
            switch (adType) {
                case AdSdkInitializer.ADSDK_ADMOB:
                    loadAdmobAd();
                    break;
                case AdSdkInitializer.ADSDK_BATMOBI:
                    loadBatmobiAd();
                    break;
                case AdSdkInitializer.ADSDK_FACEBOOK:
                    loadFacebookAd();
                    break;
            }
        }
    }

    private void loadAdmobAd() {
        // Fixed express ad size of 285 by 366, passed to the loader.
        int admobWidth = 285;
        int admobHeight = 366;
        adLoader.loadAdmobExpressAd(new AdCallback() {
            @Override
            public void onLoaded(Object ad) {
                // A null view still counts as a result, but as unusable, so the waterfall moves
                // past AdMob.
                admobAdView = adLoader.getAdmobExpressAd();

                AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (flags != null) {
                    if (admobAdView != null) {
                        flags.setVisible(true);
                    } else {
                        flags.setVisible(false);
                    }
                    flags.setEnabled(true);
                    tryShowAd(AdSdkInitializer.ADSDK_ADMOB);
                }
            }

            @Override
            public void onFailed(Object ad) {
                admobAdView = adLoader.getAdmobExpressAd();
                AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (flags != null) {
                    flags.setVisible(false);
                    flags.setEnabled(true);
                    tryShowAd(AdSdkInitializer.ADSDK_ADMOB);
                }
            }

            @Override
            public void onClicked(Object ad) {
                // A click only sets pendingReload; the reload itself waits for retryIfPending.
                pendingReload = true;
            }

        }, admobWidth, admobHeight);

        // If the loader has no view right after the request, AdMob is marked as failed at once
        // instead of waiting for a callback.
        admobAdView = adLoader.getAdmobExpressAd();
        if (admobAdView == null) {
            AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_ADMOB);
            if (flags != null) {
                flags.setVisible(false);
                flags.setEnabled(true);
                tryShowAd(AdSdkInitializer.ADSDK_ADMOB);
            }
        }

    }

    /**
     * Requests one Batmobi ad, which is usable only when the returned native object holds an ad
     * list. Unlike AdMob and Facebook, there is no immediate check after the request.
     */
    private void loadBatmobiAd() {
        adLoader.loadMntAds(1, new BatmobiCallback() {
            @Override
            public void onLoaded(Object ad) {
                mntNative = adLoader.getMntNative();
                AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                if (flags != null) {
                    if (mntNative != null && mntNative.getAds() != null) {
                        flags.setVisible(true);
                    } else {
                        flags.setVisible(false);
                    }
                    flags.setEnabled(true);
                    tryShowAd(AdSdkInitializer.ADSDK_BATMOBI);
                }
            }

            @Override
            public void onFailed(Object ad) {
                // mntNative is replaced on failure too, so it always mirrors the loader's latest
                // state.
                mntNative = adLoader.getMntNative();

                AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                if (flags != null) {
                    flags.setVisible(false);
                    flags.setEnabled(true);
                    tryShowAd(AdSdkInitializer.ADSDK_BATMOBI);
                }
            }

            @Override
            public void onClicked(Object ad) {
                pendingReload = true;
            }

        });
    }

    private void loadFacebookAd() {
        facebookListener = new AdLoadListener() {
            @Override
            public void onLoaded(Object ad) {
                facebookAd = adLoader.getFacebookNativeAd();
                AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
                if (flags != null) {
                    // Needs the icon, the AdChoices icon and the cover image, the same test
                    // showFacebookAd applies before drawing.
                    if (facebookAd != null && facebookAd.getAdIcon() != null
                        && facebookAd.getAdChoicesIcon() != null && facebookAd.getAdCoverImage() != null) {
                        flags.setVisible(true);
                    } else {
                        flags.setVisible(false);
                    }
                    flags.setEnabled(true);
                    tryShowAd(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }

            @Override
            public void onFailed(Object ad) {
                facebookAd = adLoader.getFacebookNativeAd();
                AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
                if (flags != null) {
                    flags.setVisible(false);
                    flags.setEnabled(true);
                    tryShowAd(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }

            @Override
            public void onClicked(Object ad) {
                pendingReload = true;
            }

        };
        adLoader.loadFacebookAd(facebookListener);
        // As with AdMob, a null ad right after the request marks Facebook as failed without
        // waiting for a callback.
        facebookAd = adLoader.getFacebookNativeAd();
        if (facebookAd == null) {
            AdFlags flags = adStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
            if (flags != null) {
                flags.setVisible(false);
                flags.setEnabled(true);
                tryShowAd(AdSdkInitializer.ADSDK_FACEBOOK);
            }
        }
    }

    /**
     * Does nothing while the current platform has no result yet; that platform's own callback
     * calls in again later. A usable result is shown and ends the wait. An unusable one advances
     * the index and recurses, so several platforms that already failed are skipped in one call. If
     * the last platform is unusable, the fallback card is shown.
     */
    private void tryNextAd() {
        int adType = AdSdkInitializer.enabledAdTypes[adTypeIndex];
        AdFlags flags = adStates.get(adType);
        if (flags.isEnabled()) {
            if (flags.isVisible()) {
                awaitingAd = false;
                showAdType(AdSdkInitializer.enabledAdTypes[adTypeIndex]);
            } else {
                if (adTypeIndex == AdSdkInitializer.enabledAdTypes.length - 1) {
                    awaitingAd = false;
                    showFallback();
                } else {
                    adTypeIndex++;
                    tryNextAd();
                }
            }
        }
    }

    private void showAdmobAd() {
        if (admobAdView != null) {
            // Both image flags are set up front because the express view draws its own content, so
            // tryRevealAd opens the panel straight away.
            iconLoaded = true;
            imageLoaded = true;
            adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.INVISIBLE);
            adView.findViewById(R.id.view_admob_ad).setVisibility(View.VISIBLE);
            adView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);
            FrameLayout adLayout = (FrameLayout) adView.findViewById(R.id.view_admob_ad);
            // A View may have only one parent. Old children are cleared and the ad view is pulled
            // from any earlier container; otherwise addView would throw IllegalStateException.
            if (adLayout.getChildCount() > 0) {
                adLayout.removeAllViews();
            }
            if (admobAdView.getParent() != null) {
                ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
            }
            adLayout.addView(admobAdView);
            tryRevealAd();
        } else {
            // Without a view, this hides the loading view and the remove-ads button, shows
            // frame_ad and points the download button at the store intent.
            removeAdsButton.setVisibility(View.GONE);
            findView(R.id.view_loading).setVisibility(View.GONE);
            findView(R.id.frame_ad).setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MarketIntents.getMarketIntent(context, null);
                    if (intent != null) {
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

    }

    /**
     * In-app card showing the launcher icon, the app name, a leave-us text and a rate-us button
     * that opens the store intent. Any exception from startActivity is dropped, so such a tap
     * simply has no effect.
     */
    private void showFallback() {
        removeAdsButton.setVisibility(View.GONE);
        findView(R.id.view_loading).setVisibility(View.GONE);
        findView(R.id.ad_view).setVisibility(View.VISIBLE);
        adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
        adView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
        adView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);
        advertisingImage.setImageResource(R.mipmap.ad_e2_name);
        appIconImage.setImageResource(R.mipmap.ic_launcher);
        appNameText.setText(R.string.app_name);
        appDescriptionText.setText(R.string.preview_leave_us);
        downloadButton.setText(R.string.rate_us);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MarketIntents.getMarketIntent(context, null);
                if (intent != null) {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void showBatmobiAd() {
        // Draws the first ad in the list, using its first 320x200 creative as the big image.
        if (mntNative != null && mntNative.getAds() != null) {
            adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
            adView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
            adView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);
            Ad ad = mntNative.getAds().get(0);
            String advertisingImageUrl = ad.getCreatives(Ad.AD_CREATIVE_SIZE_320X200).get(0);
            String appIcon = ad.getIcon();
            String appName = ad.getName();
            String appDescription = ad.getDescription();
            float rate = ad.getRate();
            // Both Glide listeners report to tryRevealAd on success or failure. They return false,
            // so Glide still puts the loaded or error drawable into the view.
            Glide.with(context).load(advertisingImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.ad_imorekeyboard)
                .error(R.mipmap.ad_e2_name)
                .crossFade().listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                        boolean isFromMemoryCache, boolean isFirstResource) {
                        imageLoaded = true;
                        tryRevealAd();
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        imageLoaded = true;
                        tryRevealAd();
                        return false;
                    }
                }).into(advertisingImage);
            Glide.with(context).load(appIcon).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.imorekeyboard_logo)
                .error(R.mipmap.ic_launcher)
                .crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                    boolean isFromMemoryCache, boolean isFirstResource) {
                    iconLoaded = true;
                    tryRevealAd();
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    iconLoaded = true;
                    tryRevealAd();
                    return false;
                }
            }).into(appIconImage);
            appNameText.setText(appName);
            appDescriptionText.setText(appDescription);
            ratingBar.setRating(rate);
            downloadButton.setText(R.string.download);
            // Lets the SDK handle clicks on the whole ad view.
            mntNative.registerView(adView, ad);
        } else {
            // With no ad, this hides the loading view and the remove-ads button and sends download
            // taps to the store intent.
            removeAdsButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.view_loading).setVisibility(View.GONE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MarketIntents.getMarketIntent(context, null);
                    if (intent != null) {
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Called after each image callback: the first of the pair does nothing and the second reveals
     * the panel. Resetting the flags keeps a later ad from opening before its own images arrive.
     * The remove-ads button slides in from one button width to the right over 700 ms; if the
     * button has not been laid out, getWidth is 0 and there is no visible slide.
     */
    private void tryRevealAd() {
        if (iconLoaded && imageLoaded) {
            rootView.findViewById(R.id.view_loading).setVisibility(View.GONE);
            rootView.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
            iconLoaded = false;
            imageLoaded = false;
            removeAdsButton.setVisibility(View.VISIBLE);
            AnalyticsHelper.trackEventWithLabel(context, "remove_ad_entrance_show", titles[titleIndex]);
            int flyDistance = removeAdsButton.getWidth();
            ObjectAnimator anim = ObjectAnimator.ofFloat(removeAdsButton, "translationX", flyDistance, 0);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(700);
            anim.start();
        }
    }

    private void showFacebookAd() {

        // Same layout as Batmobi, but the ad marker icon is shown, the rating bar is hidden,
        // title, body and call-to-action come from the ad, and an AdChoicesView goes into its
        // container.
        if (facebookAd != null && facebookAd.getAdIcon() != null
            && facebookAd.getAdChoicesIcon() != null && facebookAd.getAdCoverImage() != null) {

            adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
            adView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);

            adView.findViewById(R.id.iv_ad_sign).setVisibility(View.VISIBLE);
            facebookAd.getAdTitle();
            facebookAd.getAdBody();
            String appIcon = facebookAd.getAdIcon().getUrl();
            String appAdImg = facebookAd.getAdChoicesIcon().getUrl();
            String advertisingImageUrl = facebookAd.getAdCoverImage().getUrl();

            appNameText.setText(facebookAd.getAdTitle());
            appDescriptionText.setText(facebookAd.getAdBody());
            downloadButton.setText(facebookAd.getAdCallToAction());

            ratingBar.setVisibility(View.GONE);

            Glide.with(context).load(advertisingImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.ad_imorekeyboard)
                .error(R.mipmap.ad_e2_name)
                .crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                    boolean isFromMemoryCache, boolean isFirstResource) {
                    imageLoaded = true;
                    tryRevealAd();
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    imageLoaded = true;
                    tryRevealAd();
                    return false;
                }
            }).into(advertisingImage);

            Glide.with(context).load(appIcon).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.mipmap.imorekeyboard_logo)
                .error(R.mipmap.ic_launcher)
                .crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                    boolean isFromMemoryCache, boolean isFirstResource) {
                    iconLoaded = true;
                    tryRevealAd();
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    iconLoaded = true;
                    tryRevealAd();
                    return false;
                }
            }).into(appIconImage);

            LinearLayout adChoicesContainer = (LinearLayout) findView(R.id.ad_choices_container);

            if (adChoicesContainer != null) {
                // Old AdChoices views are removed so repeated shows do not stack them.
                adChoicesContainer.removeAllViews();
            }

            AdChoicesView adChoicesView = new AdChoicesView(context, facebookAd, true);
            adChoicesContainer.addView(adChoicesView);

            //注册view
            facebookAd.registerViewForInteraction(adView);

        } else {
            removeAdsButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.view_loading).setVisibility(View.GONE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MarketIntents.getMarketIntent(context, null);
                    if (intent != null) {
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Reloads once per reported ad click; the flag is cleared after the reload, so a second call
     * does nothing.
     */
    public void retryIfPending() {
        if (pendingReload) {
            reload();
            pendingReload = false;
        }
    }

    /**
     * Call before init, since loadAds passes this to the loader as the placement type and the
     * analytics labels read it.
     */
    public void setTitleIndex(int index) {
        this.titleIndex = index;
    }

    public void setListener(BillingManager listener) {
        this.listener = listener;
    }

    /**
     * Resets the waterfall, releases the old loader and shows the loading view again until a
     * reveal or the fallback hides it. adStates is refilled before loadAds because callbacks and
     * tryNextAd look platforms up there. Uses adLoader, so it expects an earlier loadAds to have
     * created one.
     */
    public void reload() {
        adStates.clear();
        adTypeIndex = 0;
        awaitingAd = true;
        adLoader.release();
        iconLoaded = false;
        imageLoaded = false;
        findView(R.id.view_loading).setVisibility(View.VISIBLE);
        for (int adType : AdSdkInitializer.enabledAdTypes)
            adStates.put(adType, new AdFlags());
        loadAds();
    }

    /**
     * adStates is filled before loadAds for the same reason as in reload. Views are bound before
     * setupRemoveAdsClick uses removeAdsButton.
     */
    public void init() {
        for (int adType : AdSdkInitializer.enabledAdTypes)
            adStates.put(adType, new AdFlags());

        bindViews();
        setupRemoveAdsClick();
        loadAds();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Takes the panel off its current parent so it can be attached elsewhere; failures are
     * ignored.
     */
    public void detachView() {
        ViewParent parent = rootView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            try {
                ((ViewGroup) parent).removeView(rootView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Frees each SDK object that exists and disposes the billing listener. context is nulled, so
     * the holder cannot load or show ads afterwards.
     */
    public void destroy() {
        if (mntNative != null) {
            mntNative.clean();
        }
        if (context != null)
            context = null;
        if (adLoader != null) {
            adLoader.release();
        }
        if (listener != null) {
            listener.dispose();
            listener = null;
        }
        if (admobAdView != null) {
            admobAdView.destroy();
        }
    }

    /**
     * Shows or hides the remove-ads button by the group one flag alone, without looking at load
     * state.
     */
    public void updateRemoveAdsButton() {
        if (FeatureFlags.isGroupOneEnabled()) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            removeAdsButton.setVisibility(View.VISIBLE);
        }
    }
}
