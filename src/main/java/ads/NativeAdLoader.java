/*
 * Requests native ads from three ad networks for one screen placement and keeps the loaded ad
 * objects for callers to fetch through the getters. setPlacementType and then init must run before
 * any load call, because init resolves the placement ids and the analytics label that every
 * request uses. Each load method logs a request event and, from its network listener, a success or
 * fail event, then stores the result in a field that a later load replaces. adCount is shared
 * state written by the Mnt and Facebook loads and read when the Facebook ad list is filled.
 * release destroys every held ad and nulls the fields.
 */
package ads;

import android.content.Context;
import android.util.Log;

import com.aoemo.emojicontact.fb.R;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.welriren.Ad;
import com.welriren.AdError;
import com.welriren.IAdListener;
import com.welriren.MntAdType;
import com.welriren.MntBuild;
import com.welriren.MntLib;
import com.welriren.MntNative;

import app.ads.callback.AdCallback;
import app.ads.callback.FacebookAdCallback;
import app.features.FeatureFlags;
import app.sharing.AnalyticsHelper;
import app.sharing.Logger;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader {

    private Context context;
    private NativeAd facebookNativeAd = null;
    private String logTag = "AdLoadManager";
    /**
     * The default of 3 selects the list feed placement; the values 0 through 5 each map to one
     * branch of loadPlacementStrings.
     */
    private int placementType = 3;

    private NativeAdsManager adsManager;
    private MntNative mntNative = null;
    private List<NativeAd> facebookAds = null;
    private NativeExpressAdView admobExpressAdView = null;
    private List<NativeExpressAdView> expressAdViews;

    /**
     * Unset until init runs, so a load before that passes null as the placement id.
     */
    private String mntPlacement;
    private String facebookPlacement;
    private String admobPlacement;
    private String adLabel = "信息流广告";
    /**
     * Number of ads the Facebook list fill pulls; it is overwritten by loadMntAds, loadFacebookAds
     * and loadFacebookAd.
     */
    private int adCount = 3;

    public NativeAdLoader(Context context) {
        this.context = context;
    }

    /**
     * Picks the resource ids and the label for placementType; for example, type 4 reads the
     * index-top strings. A value outside 0 to 5 matches no branch and keeps whatever strings were
     * set before, which are null on a fresh loader.
     */
    private void loadPlacementStrings() {
        if (placementType == 3) {
            adLabel = "信息流广告";
            mntPlacement = context.getString(R.string.contacts_information_native);
            facebookPlacement = context.getString(R.string.facebook_contacts_list_information_native);
            admobPlacement = context.getString(R.string.admob_contacts_list_information_native);

        } else if (placementType == 0) {
            adLabel = "菜单插屏广告";
            mntPlacement = context.getString(R.string.menu_native);
            facebookPlacement = context.getString(R.string.facebook_android_menu_native);
            admobPlacement = context.getString(R.string.admob_android_menu_native);
        } else if (placementType == 1) {
            adLabel = "ICON引导插屏广告";
            mntPlacement = context
                    .getString(R.string.contacts_icon_guide_native);
            facebookPlacement = context
                    .getString(R.string.facebook_android_icon_guide_native);
            admobPlacement = context
                    .getString(R.string.admob_android_icon_guide_native);
        } else if (placementType == 2) {
            adLabel = "预览插屏广告";
            mntPlacement = context
                    .getString(R.string.preview_native);
            facebookPlacement = context
                    .getString(R.string.facebook_preview_native);
            admobPlacement = context
                    .getString(R.string.admob_preview_native);
        } else if (placementType == 4) {
            adLabel = "首页置顶广告";
            mntPlacement = context.getString(R.string.index_top_native);
            facebookPlacement = context.getString(R.string.facebook_index_top_native);
            admobPlacement = context.getString(R.string.admob_index_top_native);
        } else if (placementType == 5) {
            adLabel = "启动页全屏广告";
            mntPlacement = context
                    .getString(R.string.batmobi_launch_full_screen_native);
            facebookPlacement = context
                    .getString(R.string.facebook_launch_full_screen_native);
            admobPlacement = context
                    .getString(R.string.admob_launch_full_screen_native);
        }
    }

    // Collects the loaded ads whose required assets are all present.
    private void fillFacebookAds() {
        // Does nothing unless loadFacebookAds has created the manager and release has not nulled
        // it since.
        if(adsManager != null) {
            if (null == facebookAds) {
                facebookAds = new ArrayList<>();
            } else {
                // Ads from the previous fill are destroyed before the list is reused, so
                // references a caller took from getNativeAds must not be used after a refill.
                for (NativeAd ad: facebookAds) {
                    ad.destroy();
                }
                facebookAds.clear();
            }
            // Pulls up to adCount ads and skips a null ad or one missing its icon, choices icon or
            // cover; with adCount 3 and one ad lacking a cover, the list ends with 2.
            for (int i = 0; i < adCount; i ++) {
                NativeAd facebookNativeAd = adsManager.nextNativeAd();
                if(facebookNativeAd != null && facebookNativeAd.getAdIcon() != null && facebookNativeAd.getAdChoicesIcon() != null && facebookNativeAd.getAdCoverImage() != null) {
                    facebookNativeAd.getAdTitle();
                    facebookNativeAd.getAdBody();
                    facebookNativeAd.getAdIcon().getUrl();
                    facebookNativeAd.getAdChoicesIcon().getUrl();
                    facebookNativeAd.getAdCoverImage().getUrl();
                    facebookAds.add(facebookNativeAd);
                }
            }
        }
    }

    /**
     * Returns the field itself, which is null before the first fill or after release, and whose
     * contents change on each refill.
     */
    public List<NativeAd> getNativeAds() {
        return facebookAds;
    }

    /**
     * Takes effect only on the next init, because the placement strings are resolved there.
     */
    public void setPlacementType(int type) {
        this.placementType = type;
    }

    /**
     * When the group one flag is on, it returns without a request and without any callback.
     */
    public void loadMntAds(int adsCount, final AdCallback listener) {
        if (FeatureFlags.isGroupOneEnabled()) {
            return;
        }
        this.adCount = adsCount;
        AnalyticsHelper.trackEventWithLabel(context, "batmobi_native_request", adLabel);
        // The build carries the requested count and a 320x200 creative size; results arrive on
        // this listener.
        MntLib.load(new MntBuild.Builder(context, mntPlacement, MntAdType.NATIVE.getType(), new IAdListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdError(AdError error) {
                AnalyticsHelper.trackEventWithLabel(context, "batmobi_native_request_fail", adLabel);
                if (listener != null)
                    listener.onFailed(error);
                Logger.debug("wss", "onAdError " + error.getMsg());
            }

            @Override
            public void onAdLoadFinish(final Object result) {
                Logger.debug("wss", "native_finish");
                // A null result logs a failure event yet still reports through onLoaded with null,
                // so callers must check the argument; a non-null result that is not an MntNative
                // triggers no callback at all.
                if (result == null) {
                    AnalyticsHelper.trackEventWithLabel(context, "batmobi_native_request_fail", adLabel);
                    if (listener != null)
                        listener.onLoaded(result);
                } else if (result instanceof MntNative) {
                    // Kept for getMntNative until release cleans it.
                    mntNative = (MntNative) result;
                    AnalyticsHelper.trackEventWithLabel(context, "batmobi_native_request_success", adLabel);
                    if (listener != null)
                        listener.onLoaded(result);
                }
            }

            @Override
            public void onAdShowed() {

            }

            @Override
            public void onAdClicked() {
                if (listener != null) {
                    // Clicks are reported with no ad object.
                    listener.onClicked(null);
                }
            }
        }).setAdsNum(adsCount).setCreatives(Ad.AD_CREATIVE_SIZE_320X200)
                .build());

    }

    /**
     * Starts adsCount independent requests at the given size. Each call replaces the list with a
     * fresh one, and only views whose load succeeds are added, in completion order, so getAdmobAds
     * can return fewer than adsCount, or an empty list while requests are pending. Failures are
     * only logged.
     */
    public void loadAdmobAds(int adsCount, final AdCallback adCallback, final int width, final int height) {
        expressAdViews = new ArrayList<>();
        for (int i=0;i<adsCount;i++) {
            final NativeExpressAdView adView = new NativeExpressAdView(context);
            adView.setAdSize(new AdSize(width, height));
            adView.setAdUnitId(admobPlacement);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    AnalyticsHelper.trackEventWithLabel(context, "admob_native_request_fail", adLabel);
                    android.util.Log.v(logTag, "load admob error");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AnalyticsHelper.trackEventWithLabel(context, "admob_native_request_success", adLabel);
                    // The null check covers release clearing the list while a request is still in
                    // flight.
                    if (expressAdViews != null && adView != null)
                        expressAdViews.add(adView);
                }

            });
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
            AnalyticsHelper.trackEventWithLabel(context, "admob_native_request", adLabel);
        }

    }
    /**
     * Loads a single express ad into admobExpressAdView, replacing the reference held before; the
     * callback gets onLoaded with null on success and the integer error code on failure.
     */
    public void loadAdmobExpressAd(final AdCallback adCallback, final int width, final int height) {
        admobExpressAdView = new NativeExpressAdView(context);
        AdSize size = new AdSize(width, height);
        admobExpressAdView.setAdSize(size);
        admobExpressAdView.setAdUnitId(admobPlacement);
        admobExpressAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                android.util.Log.v(logTag, "load admob ad faill");
                AnalyticsHelper.trackEventWithLabel(context, "admob_native_request_fail", adLabel);
                if (null != adCallback) {
                    adCallback.onFailed(i);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                android.util.Log.v(logTag, "load admob ad success");
                AnalyticsHelper.trackEventWithLabel(context, "admob_native_request_success", adLabel);
                if (null != adCallback) {
                    adCallback.onLoaded(null);
                }
            }

            // Opening the ad is reported to the callback as a click.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (null != adCallback) {
                    adCallback.onClicked(null);
                }
            }
        });
        AdRequest request = new AdRequest.Builder().build();
        admobExpressAdView.loadAd(request);
        AnalyticsHelper.trackEventWithLabel(context, "admob_native_request", adLabel);
    }

    /**
     * Returns without a request or callback when the group one flag is on. Otherwise it sets
     * adCount to 1 for any later list fill and keeps the new ad in facebookNativeAd for
     * getFacebookNativeAd.
     */
    public void loadFacebookAd(final FacebookAdCallback listener) {
        if(FeatureFlags.isGroupOneEnabled()) {
            return;
        }
        adCount = 1;
        facebookNativeAd = new NativeAd(context, facebookPlacement);
        facebookNativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                AnalyticsHelper.trackEventWithLabel(context, "facebook_native_request_success", adLabel);
                Logger.info("fbad", "load facebook loaded");
                if (listener != null)
                    listener.onLoaded(ad);
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                Logger.info("fbad", "load facebook Error");
                AnalyticsHelper.trackEventWithLabel(context, "facebook_native_request_fail", adLabel);
                if (listener != null)
                    listener.onFailed(error);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                Logger.info("fbad", "load facebook onAdClicked");
                if (listener != null)
                    listener.onClicked(null);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }
        });
        facebookNativeAd.loadAd();
        AnalyticsHelper.trackEventWithLabel(context, "facebook_native_request", adLabel);

    }

    public List<NativeExpressAdView> getAdmobAds() {
        return expressAdViews;
    }

    /**
     * Requests a batch of ads through a manager; on success fillFacebookAds copies the usable ones
     * into the list read by getNativeAds.
     */
    public void loadFacebookAds(int ads,final AdCallback listener) {
        if(FeatureFlags.isGroupOneEnabled()) {
            return;
        }
        AnalyticsHelper.trackEventWithLabel(context, "facebook_native_request", adLabel);
        adCount = ads;
        // Each call builds a new manager for the current facebookPlacement and drops the reference
        // to the previous one.
        adsManager = new NativeAdsManager(context, facebookPlacement, ads);
        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                AnalyticsHelper.trackEventWithLabel(context, "facebook_native_request_success", adLabel);
                Logger.info("fbad", "load facebook ad list onAdsLoaded");
                fillFacebookAds();
            }

            // A failed batch leaves the list with whatever an earlier fill put there.
            @Override
            public void onAdError(com.facebook.ads.AdError error) {
                AnalyticsHelper.trackEventWithLabel(context, "facebook_native_request_fail", adLabel);
                Logger.info("fbad", "load facebook ad list onAdError");
            }
        });
        adsManager.loadAds();
    }

    public MntNative getMntNative() {
        return mntNative;
    }

    public NativeAd getFacebookNativeAd() {
        return facebookNativeAd;
    }

    public NativeExpressAdView getAdmobExpressAd() {
        return admobExpressAdView;
    }

    /**
     * Must run after setPlacementType and before any load, so that requests use the right ids and
     * label.
     */
    public void init() {
        loadPlacementStrings();
    }

    /**
     * Each block checks for null and then nulls its field, so a second call does nothing.
     */
    public void release() {
        if (mntNative != null) {
            mntNative.clean();
            mntNative = null;
        }
        if (facebookNativeAd != null) {
            facebookNativeAd.destroy();
            facebookNativeAd = null;
        }
        if (adsManager != null) {
            // Detaching the listener keeps a pending batch from reaching fillFacebookAds after
            // release.
            adsManager.setListener(null);
            adsManager = null;
        }
        if (facebookAds != null) {
            for (NativeAd ad: facebookAds) {
                ad.destroy();
            }
            facebookAds.clear();
            facebookAds = null;
        }
        if (admobExpressAdView != null) {

            admobExpressAdView.destroy();
            admobExpressAdView = null;
        }
        if (expressAdViews != null) {
            for (NativeExpressAdView view: expressAdViews) {
                view.destroy();
            }
            expressAdViews.clear();
            expressAdViews = null;
        }
    }
}
