/*
 * Shows the device's contacts in a pinned-header list, with an alphabet strip that jumps to
 * sections and, outside the emoji tab, a header row that displays one native ad. onActivityCreated
 * builds the adapter and starts one cursor loader per adapter partition; setQuery restarts them,
 * and each finished cursor goes to the adapter before the strip's letters are refreshed. For the
 * ad, inflateHeaderView creates one AdFlags per type in AdSdkInitializer.enabledAdTypes and starts
 * a load for each type. Each load callback records whether its ad can be shown; checkAdSlot and
 * showNextSlot then walk the slots in array order and show the first showable ad, or a built-in
 * default. An ad click sets adsRefreshPending, so the next onResume reloads every slot.
 */
package com.talbevel.contacts.fragment;

import com.bumptech.glide.Glide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;

import com.android.contacts.common.list.PinnedHeaderListView;
import com.aoemo.emojicontact.fb.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.talbevel.contacts.ContactEditActivity;
import com.talbevel.contacts.MainActivity;
import com.talbevel.contacts.emoji.EmojiProvider;
import com.talbevel.contacts.views.CustomAbcView;
import com.talbevel.contacts.views.ScrollDirectionListener;
import com.welriren.Ad;
import com.welriren.MntNative;

import ads.AdSdkInitializer;
import ads.NativeAdLoader;
import ads.NativeAdManager;

import app.ads.callback.AdCallback;
import app.ads.callback.BatmobiCallback;
import app.ads.callback.FacebookAdCallback;

import app.ads.state.AdFlags;

import app.contacts.ContactListAdapter;

import app.params.VersionCompat;

import app.features.FeatureFlags;

import photo.PhotoLoader;

import app.sharing.AnalyticsHelper;
import app.sharing.RatePrizeDialogs;
import app.sharing.MarketIntents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, EmojiProvider.EmojiListener {

    /**
     * Ids cleared by destroyLoaders, while initLoaders and setQuery use ids 0 up to the adapter's
     * partition count minus one.
     */
    private static final int loaderIds[] = {0, 1};
    PinnedHeaderListView listView;
    ContactListAdapter adapter;
    private String query;
    private CustomAbcView letterView;
    private View headerView;
    /**
     * Set only when the ad header is really added; onItemClick uses it to shift click positions
     * past the header.
     */
    private boolean headerAdded;
    private PhotoLoader imageLoader;
    private NativeAdManager nativeAdManager;
    private ImageView adImage;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adDescription;
    private TextView adDownload;
    private View adView;
    private Context context;
    private NativeAd fbNativeAd;
    private NativeAdLoader adManager;
    private NativeExpressAdView admobAdView;
    private MntNative mntNative;
    /**
     * iconLoaded and imageLoaded are set when each image request ends, whether it succeeded or
     * failed; hideLoadingIfReady reveals the ad once both are true and then clears them.
     */
    private boolean iconLoaded;
    private boolean imageLoaded;
    private final String tag = "ContactsListFragment";
    /**
     * Set by every ad click callback and consumed in onResume, which starts a fresh ad round.
     */
    private boolean adsRefreshPending;
    /**
     * Read from the arguments in onCreate; when true the header is not added and initSlotStates
     * starts no ad loads.
     */
    private boolean emojiTab = false;
    /**
     * Both callbacks do nothing here; onActivityCreated hands this listener the list and a pixel
     * threshold from resources.
     */
    ScrollDirectionListener scrollListener = new ScrollDirectionListener() {
        @Override
        public void onScrollDown() {
        }

        @Override
        public void onScrollUp() {
        }
    };
    /**
     * Read through isAdsEnabled to gate photo loader setup and resuming photo loads when scrolling
     * stops.
     */
    boolean adsEnabled = true;
    /**
     * Passed to each new NativeAdLoader before its init call.
     */
    private int placementType = 4;
    private FacebookAdCallback fbAdListener;

    /**
     * The flag goes into the fragment arguments under the key that onCreate reads back, so it also
     * reaches a fragment the framework recreates from its arguments.
     */
    public static ContactsListFragment newInstance(boolean emojiTab) {
        ContactsListFragment fragment = new ContactsListFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARGS_EMOJI_TAB", emojiTab);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Index into AdSdkInitializer.enabledAdTypes of the slot whose result is awaited or shown.
     */
    private int currentSlot = 0;
    /**
     * True until showNextSlot commits to showing something; resetAds sets it back.
     */
    private boolean slotIdle = true;
    /**
     * Keyed by ad type; load callbacks do nothing when their type has no entry.
     */
    private Map<Integer, AdFlags> slotStates = new HashMap<>();

    /**
     * Moves on to showing an ad once the ad type of the current slot has finished loading.
     */
    private synchronized void checkAdSlot(int adType) {
        // Once a slot is shown, later results from other ad types are ignored until resetAds.
        if (!slotIdle) {
            return;
        }

        // Only the type being waited on can advance the walk. Example with types {FACEBOOK, ADMOB}
        // and currentSlot 0: an AdMob result arriving first only records its flags; when Facebook
        // then reports not visible, showNextSlot moves to slot 1 and finds AdMob's flags already
        // enabled.
        if (adType != AdSdkInitializer.enabledAdTypes[currentSlot]) {
            return;
        }
        showNextSlot();
    }

    /**
     * Types without a dedicated display fall through to the default ad.
     */
    private void showAd(int adType) {
        switch (adType) {
            case AdSdkInitializer.ADSDK_BATMOBI:
                showMntAd();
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

    private void destroyLoaders() {
        for (int id : loaderIds) {
            getLoaderManager().destroyLoader(id);
        }
    }

    /**
     * Called before listView.setAdapter in onActivityCreated; on older Android versions a ListView
     * only accepts header views before an adapter is set.
     */
    private void addHeaderView() {
        if (!emojiTab) {
            listView.addHeaderView(headerView);
            headerAdded = true;
        }
    }

    private void inflateHeaderView() {
        // Inflated without a parent because the list adds it as a header later; it runs before the
        // root layout so the ad views exist before initSlotStates starts loads whose callbacks
        // fill them.
        headerView = LayoutInflater.from(context).inflate(R.layout.head_view_main_list_top_ad, null);
        adImage = (ImageView) headerView.findViewById(R.id.iv_ad_advertising);
        adIcon = (ImageView) headerView.findViewById(R.id.iv_ad_icon);
        adTitle = (TextView) headerView.findViewById(R.id.tv_ad_title);
        adDescription = (TextView) headerView.findViewById(R.id.tv_ad_description);
        adDownload = (TextView) headerView.findViewById(R.id.tv_ad_download);
        adView = headerView.findViewById(R.id.ad_view);
        initSlotStates();
    }

    private void initSlotStates() {
        if (emojiTab) {
            return;
        }
        // One fresh, not yet enabled AdFlags per type, created before loadAds because the
        // synchronous checks in loadAdmobAd and loadFacebookAd already look them up.
        for (int adType : AdSdkInitializer.enabledAdTypes) {
            AdFlags adFlags = new AdFlags();
            slotStates.put(adType, adFlags);
        }
        loadAds();
    }

    /**
     * Starts a new ad round: the walk is reset, the previous loader released, the loading overlay
     * shown again and flags recreated before loadAds builds a new loader.
     */
    private void resetAds() {
        slotStates.clear();
        currentSlot = 0;
        slotIdle = true;
        adManager.release();
        iconLoaded = false;
        imageLoaded = false;
        headerView.findViewById(R.id.view_loading).setVisibility(View.VISIBLE);
        for (int adType : AdSdkInitializer.enabledAdTypes) {
            AdFlags adFlags = new AdFlags();
            slotStates.put(adType, adFlags);
        }
        loadAds();
    }

    private void loadAds() {
        // When this flag group is on, the default ad is shown directly and no ad type is
        // requested.
        if (FeatureFlags.isGroupOneEnabled()) {
            showDefaultAd();
            return;
        }

        // A new loader per round; its placement type must be set before init.
        adManager = new NativeAdLoader(context);
        adManager.setPlacementType(placementType);
        adManager.init();
        // Types other than these three start no load here.
        for (int type : AdSdkInitializer.enabledAdTypes) {
            switch (type) {
                case AdSdkInitializer.ADSDK_BATMOBI:
                    loadMntAd();
                    break;
                case AdSdkInitializer.ADSDK_FACEBOOK:
                    loadFacebookAd();
                    break;
                case AdSdkInitializer.ADSDK_ADMOB:
                    loadAdmobAd();
                    break;
            }
        }
    }

    private void loadAdmobAd() {
        adManager.loadAdmobExpressAd(new AdCallback() {
            @Override
            public void onLoaded(Object arg) {
                // A load counts as showable only if the loader actually returns an ad view.
                admobAdView = adManager.getAdmobExpressAd();
                AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (adFlags != null) {
                    if (admobAdView != null) {
                        adFlags.setVisible(true);
                    } else {
                        adFlags.setVisible(false);
                    }
                    // Enabled means the result for this slot is known, showable or not;
                    // showNextSlot stops at slots that are not enabled.
                    adFlags.setEnabled(true);
                    checkAdSlot(AdSdkInitializer.ADSDK_ADMOB);
                }
            }

            @Override
            public void onFailed(Object arg) {
                admobAdView = adManager.getAdmobExpressAd();
                AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_ADMOB);
                if (adFlags != null) {
                    adFlags.setVisible(false);
                    adFlags.setEnabled(true);
                    checkAdSlot(AdSdkInitializer.ADSDK_ADMOB);
                }
            }

            @Override
            public void onClicked(Object arg) {
                // A click only marks the refresh; new ads are loaded on the next onResume.
                adsRefreshPending = true;
            }
        }, 300, 133);

        // When the loader hands back no view right after the request, the slot is resolved as not
        // showable at once so the walk can continue.
        admobAdView = adManager.getAdmobExpressAd();
        if (admobAdView == null) {
            AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_ADMOB);
            if (adFlags != null) {
                adFlags.setVisible(false);
                adFlags.setEnabled(true);
                checkAdSlot(AdSdkInitializer.ADSDK_ADMOB);
            }

        }
    }

    private void loadMntAd() {
        adManager.loadMntAds(1, new
                BatmobiCallback() {
                    @Override
                    public void onLoaded(Object arg) {
                        mntNative = adManager.getMntNative();
                        AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                        if (adFlags != null) {
                            // Visible only when the ad list holds an ad; showMntAd repeats the
                            // same check before using it.
                            if (mntNative == null || mntNative.getAds() == null || mntNative.getAds().isEmpty()) {
                                adFlags.setVisible(false);
                            } else {
                                adFlags.setVisible(true);
                            }
                            adFlags.setEnabled(true);
                            checkAdSlot(AdSdkInitializer.ADSDK_BATMOBI);
                        }
                    }

                    @Override
                    public void onFailed(Object arg) {
                        // A failure resolves the slot as not showable, letting the walk move on to
                        // the next type.
                        mntNative = adManager.getMntNative();
                        AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_BATMOBI);
                        if (adFlags != null) {
                            adFlags.setVisible(false);
                            adFlags.setEnabled(true);
                            checkAdSlot(AdSdkInitializer.ADSDK_BATMOBI);
                        }
                    }

                    @Override
                    public void onClicked(Object arg) {
                        adsRefreshPending = true;
                    }
                });

    }


    private void loadFacebookAd() {
        fbAdListener = new FacebookAdCallback() {
            @Override
            public void onLoaded(Object arg) {
                Log.e(tag, "load facebook on adloaded");
                fbNativeAd = adManager.getFacebookNativeAd();
                AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
                if (adFlags != null) {
                    // Showable only when the icon, the AdChoices icon and the cover image are all
                    // present; showFacebookAd repeats this check before use.
                    if (fbNativeAd == null || fbNativeAd.getAdIcon() == null || fbNativeAd.getAdChoicesIcon() == null
                            || fbNativeAd.getAdCoverImage() == null) {
                        adFlags.setVisible(false);
                    } else {
                        adFlags.setVisible(true);
                    }
                    adFlags.setEnabled(true);
                    checkAdSlot(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }

            @Override
            public void onFailed(Object arg) {
                Log.e(tag, "load facebook on error");
                fbNativeAd = adManager.getFacebookNativeAd();
                AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
                if (adFlags != null) {
                    adFlags.setVisible(false);
                    adFlags.setEnabled(true);
                    checkAdSlot(AdSdkInitializer.ADSDK_FACEBOOK);
                }
            }

            @Override
            public void onClicked(Object arg) {
                adsRefreshPending = true;
            }
        };
        adManager.loadFacebookAd(fbAdListener);

        // Same immediate resolution as for AdMob when the loader has no ad object right after the
        // request.
        fbNativeAd = adManager.getFacebookNativeAd();
        if (fbNativeAd == null) {
            AdFlags adFlags = slotStates.get(AdSdkInitializer.ADSDK_FACEBOOK);
            if (adFlags != null) {
                adFlags.setVisible(false);
                adFlags.setEnabled(true);
                checkAdSlot(AdSdkInitializer.ADSDK_FACEBOOK);
            }

        }
    }

    /**
     * Walks the slots in order: shows the first loaded ad that can be shown,
     * or the default ad when the last slot has nothing to show.
     */
    private void showNextSlot() {
        AdFlags adFlags;
        // Recursion moves at most once per slot. Example with types {BATMOBI, FACEBOOK, ADMOB}:
        // slot 0 enabled but not visible, so currentSlot becomes 1; if Facebook's flags are not
        // yet enabled the walk returns there and Facebook's own callback resumes it.
        int adType = AdSdkInitializer.enabledAdTypes[currentSlot];
        adFlags = slotStates.get(adType);
        // Returning leaves slotIdle true, so the callback of this slot's type can restart the walk
        // through checkAdSlot.
        if (!adFlags.isEnabled()) {
            return;
        }
        if (adFlags.isVisible()) {
            slotIdle = false;
            showAd(AdSdkInitializer.enabledAdTypes[currentSlot]);
        } else if (currentSlot == AdSdkInitializer.enabledAdTypes.length - 1) {
            slotIdle = false;
            showDefaultAd();
        } else {
            currentSlot++;
            showNextSlot();
        }
    }

    private void showAdmobAd() {
        if (admobAdView != null) {
            // The express view carries its own images, so both flags are set and
            // hideLoadingIfReady below reveals it at once.
            iconLoaded = true;
            imageLoaded = true;
            adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.GONE);
            adView.findViewById(R.id.view_admob_ad).setVisibility(View.VISIBLE);
            adView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);
            //remove any parent first
            FrameLayout layout = (FrameLayout) adView.findViewById(R.id.view_admob_ad);
            // The container is emptied and the ad view detached from any earlier parent, since
            // Android throws when adding a view that already has a parent.
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }
            if (admobAdView.getParent() != null) {
                ((ViewGroup) admobAdView.getParent()).removeView(admobAdView);
            }
            layout.addView(admobAdView);
            hideLoadingIfReady();
        } else {
            showDefaultAd();
        }
    }

    private void showDefaultAd() {
        // Uses only app resources, so the loading overlay is hidden directly instead of waiting on
        // image requests.
        headerView.findViewById(R.id.view_loading).setVisibility(View.GONE);
        headerView.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
        adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
        adView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
        adView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);
        adImage.setImageResource(R.mipmap.ad_e2_name);
        adIcon.setImageResource(R.mipmap.ic_launcher);
        adTitle.setText(R.string.app_name);
        adDescription.setText(R.string.copyright_text);
        adDownload.setText(R.string.install_now);
        adDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MarketIntents.getMarketIntent(context, null);
                if (intent != null) {
                    // A failure to start the intent, such as no app handling it, is swallowed so
                    // the click does nothing.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        });
    }


    private void showMntAd() {
        if (mntNative == null || mntNative.getAds() == null || mntNative.getAds().isEmpty()) {
            showDefaultAd();
        } else {
            adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
            adView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
            adView.findViewById(R.id.iv_ad_sign).setVisibility(View.INVISIBLE);
            // Only the first ad and its first 320x200 creative are used. Without such a creative
            // the image loader shows its error drawable.
            Ad mntAd = mntNative.getAds().get(0);
            List<String> creatives = mntAd.getCreatives(Ad.AD_CREATIVE_SIZE_320X200);
            String creativeUrl = creatives.isEmpty() ? null : creatives.get(0);
            String iconUrl = mntAd.getIcon();
            String name = mntAd.getName();
            String desc = mntAd.getDescription();
            mntAd.getRate();
            // Each listener returns false so Glide still puts the loaded image or the error
            // drawable into the view; both paths mark the image as done.
            Glide.with(this)
                    .load(creativeUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.ad_imorekeyboard)
                    .error(R.mipmap.ad_e2_name)
                    .crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                                 Target<GlideDrawable> target, boolean isFromMemoryCache,
                                 boolean isFirstResource) {
                    imageLoaded = true;
                    hideLoadingIfReady();
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                 boolean isFirstResource) {
                    imageLoaded = true;
                    hideLoadingIfReady();
                    return false;
                }
            }).into(adImage);
            // Icon request with the same pattern; the overlay hides only after both requests end,
            // in either order.
            Glide.with(this)
                    .load(iconUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.imorekeyboard_logo)
                    .error(R.mipmap.ic_launcher)
                    .crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                                 Target<GlideDrawable> target, boolean isFromMemoryCache,
                                 boolean isFirstResource) {
                    iconLoaded = true;
                    hideLoadingIfReady();
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                 boolean isFirstResource) {
                    iconLoaded = true;
                    hideLoadingIfReady();
                    return false;
                }
            }).into(adIcon);

            adTitle.setText(name);
            adDescription.setText(desc);
            adDownload.setText(R.string.download);

            // Registered after the text and images are set so the ad SDK handles interaction on
            // the whole ad view.
            mntNative.registerView(adView, mntAd);

        }
    }

    private void showFacebookAd() {
        if (fbNativeAd == null || fbNativeAd.getAdIcon() == null || fbNativeAd.getAdChoicesIcon() == null
                || fbNativeAd.getAdCoverImage() == null) {
            showDefaultAd();
        } else {
            adView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.VISIBLE);
            adView.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
            // The ad sign icon is visible only for this ad type; the other displays set it
            // invisible.
            adView.findViewById(R.id.iv_ad_sign).setVisibility(View.VISIBLE);
            fbNativeAd.getAdTitle();
            fbNativeAd.getAdBody();
            String iconUrl = fbNativeAd.getAdIcon().getUrl();
            fbNativeAd.getAdChoicesIcon().getUrl();
            String imageUrl = fbNativeAd.getAdCoverImage().getUrl();

            adTitle.setText(fbNativeAd.getAdTitle());
            adDescription.setText(fbNativeAd.getAdBody());
            adDownload.setText(fbNativeAd.getAdCallToAction());
            Glide.with(this).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.ad_imorekeyboard)
                    .error(R.mipmap.ad_e2_name)
                    .crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                                 Target<GlideDrawable> target,
                                 boolean isFromMemoryCache, boolean isFirstResource) {
                    imageLoaded = true;
                    hideLoadingIfReady();
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                 boolean isFirstResource) {
                    imageLoaded = true;
                    hideLoadingIfReady();
                    return false;
                }
            }).into(adImage);
            Glide.with(this).load(iconUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.imorekeyboard_logo)
                    .error(R.mipmap.ic_launcher)
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(
                                GlideDrawable resource, String model,
                                Target<GlideDrawable> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            iconLoaded = true;
                            hideLoadingIfReady();
                            return false;
                        }

                        @Override
                        public boolean onException(
                                Exception e, String model,
                                Target<GlideDrawable> target, boolean isFirstResource) {
                            iconLoaded = true;
                            hideLoadingIfReady();
                            return false;
                        }
                    }).into(adIcon);

            // The container is emptied before adding so repeated shows do not stack AdChoices
            // views.
            LinearLayout adChoicesContainer =
                    (LinearLayout) adView.findViewById(R.id.ad_choices_container);
            if (adChoicesContainer != null) {
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(new AdChoicesView(context, fbNativeAd, true));
            }

            // Register the ad view with the SDK after its content has been set
            fbNativeAd.registerViewForInteraction(adView);
        }
    }

    /**
     * Clearing both flags lets the next round count again. Example: the image finishes first and
     * nothing happens; the icon then finishes, the ad appears and both flags return to false.
     */
    private void hideLoadingIfReady() {
        if (iconLoaded && imageLoaded) {
            headerView.findViewById(R.id.view_loading).setVisibility(View.GONE);
            headerView.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
            iconLoaded = false;
            imageLoaded = false;
        }
    }

    /**
     * A loader with no URI or query yet; onCreateLoader has the adapter fill it in for its
     * partition. A RuntimeException during the background query yields a null result instead of
     * escaping the loader.
     */
    public CursorLoader createCursorLoader(final Context context) {
        return new CursorLoader(context, null, null, null, null, null) {
            protected Cursor loadCursor() {
                Cursor cursor = null;
                try{
                    // The super call reaches CursorLoader's query; calling onLoadInBackground
                    // without super would recurse into the override below.
                    cursor = super.onLoadInBackground();
                }catch (RuntimeException e){
                    if(cursor != null){
                        try {
                            cursor.close();
                        }catch (Exception e1){

                        }
                    }
                    cursor = null;
                }

                return cursor;
            }

            @Override
            protected Cursor onLoadInBackground() {
                return loadCursor();
            }

        };

    }

    /**
     * The loader id is the adapter partition index, and the letter strip is rebuilt after every
     * partition load.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        adapter.onLoadFinished(loader.getId(), cursor);
        letterView.setLetters((String[]) adapter.getSections());
    }

    @Override
    public void onLoadStart(EmojiProvider emojiProvider) {

    }

    /**
     * The stored query is read by onCreateLoader through configureLoader when each partition's
     * loader is restarted; before the adapter exists the query is not stored. Always returns
     * false.
     */
    public boolean setQuery(String query) {
        if (adapter != null) {
            this.query = query;
            for (int i = 0; i < adapter.getPartitionCount(); i++) {
                getLoaderManager().restartLoader(i, null, this);
            }
        }

        return false;
    }

    /**
     * initLoaders reuses any live loader with the same id, so onActivityCreated destroys loaders
     * first to get fresh ones configured by the new adapter.
     */
    void initLoaders() {
        for (int i = 0; i < adapter.getPartitionCount(); i++) {
            getLoaderManager().initLoader(i, null, this);
        }
    }

    public void attachContext(Context context) {
        this.context = context;
        setupImageLoader();
    }

    @Override
    public void onLoadEnd(final EmojiProvider emojiProvider) {
        // Posted to the view's queue so the adapter changes on the UI thread; the adapter is
        // checked again when the runnable runs because onDestroy nulls it.
        View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (ContactsListFragment.this.adapter != null) {
                        ContactsListFragment.this.adapter.setEmojiProvider(emojiProvider);
                    }
                }
            });
        }
    }

    @Override
    public void onCleared() {

    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * On the first call from onAttach the list and adapter do not exist yet, so only the loader is
     * fetched; onActivityCreated hands it to the adapter.
     */
    protected void setupImageLoader() {
        if (isAdsEnabled() && context != null) {
            if (imageLoader == null) {
                imageLoader = PhotoLoader.getInstance(context);
            }
            if (listView != null) {
                listView.setOnScrollListener(this);
            }
            if (adapter != null) {
                adapter.setPhotoLoader(imageLoader);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be created and the header added before setAdapter, and the loaders
        // started after, since onCreateLoader configures through the adapter.
        adapter = new ContactListAdapter(getContext(), emojiTab);
        adapter.setDisplayPhotos(true);
        adapter.setPhotoLoader(imageLoader);
        adapter.setPinnedView(getView());
        addHeaderView();
        listView.setAdapter(adapter);
        destroyLoaders();
        initLoaders();
        // A ListView keeps one scroll listener, so this replaces any listener set earlier by
        // setupImageLoader.
        listView.setOnScrollListener(scrollListener);
        scrollListener.setListView(listView);
        scrollListener.setThreshold(
                getContext().getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold));
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        attachContext(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without the argument the fragment stays a contacts tab with ads.
        if (bundle != null && bundle.containsKey("ARGS_EMOJI_TAB")) {
            this.emojiTab = bundle.getBoolean("ARGS_EMOJI_TAB");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is used as the adapter partition that configureLoader sets up.
        CursorLoader cursorLoader = createCursorLoader(getContext());
        adapter.configureLoader(id, cursorLoader, query);
        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getActivity() instanceof  MainActivity){
        }

        // Inflating the header here also starts the ad loads through initSlotStates.
        inflateHeaderView();
        View rootView = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        listView = (PinnedHeaderListView) rootView.findViewById(R.id.contact_list);
        listView.setDividerHeight(0);
        listView.setSaveEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setOnItemClickListener(this);

        letterView = (CustomAbcView) rootView.findViewById(R.id.letter_view);
        letterView.setOnItemClickListener(new CustomAbcView.OnLetterClickListener() {
            @Override
            public void onLetterClick(int position) {
                Log.d("ray", "onclick");
                // The strip reports a section index, which the adapter converts to a list
                // position.
                position = adapter.getPositionForSection(position);
                listView.setSelection(position);
                listView.invalidate();
            }
        });
        listView.setLetterView(letterView);

        VersionCompat.clearListOverlay(listView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Loaders are destroyed before the adapter is released so no late cursor reaches it.
        destroyLoaders();

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (nativeAdManager != null) {
            nativeAdManager.release();
        }

        if (adManager != null) {
            adManager.release();
            adManager = null;
        }

        if (mntNative != null) {
            mntNative.clean();
            mntNative = null;
        }
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd = null;
        }

        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The header takes list position 0, so a click at position 5 maps to adapter position 4.
        if (headerAdded) {
            pos--;
        }
        Uri uri = adapter.getContactUriAt(pos);
        // Rows for which the adapter gives no contact URI ignore clicks.
        if (uri != null) {
            RatePrizeDialogs.commitCounters();
            AnalyticsHelper.trackEvent(context, "click_contact");
            String contactId = adapter.getContactId(pos);
            Intent intent = ContactEditActivity.createIntent(getContext(), uri, contactId);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use raw Loader types, so the data is cast back to the Cursor the loaders
        // produce.
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        RatePrizeDialogs.checkPrizes(context);
        // Reload after the user returns from an ad click; the flag is cleared after the reset.
        if (adsRefreshPending) {
            resetAds();
            adsRefreshPending = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A fling pauses photo loading; idle and touch scrolling fall to the default case and
        // resume it when ads are enabled.
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                imageLoader.pause();
                break;

            case SCROLL_STATE_IDLE:
            default:
                if (isAdsEnabled()) {
                    imageLoader.resume();
                }
                break;
        }
    }
}
