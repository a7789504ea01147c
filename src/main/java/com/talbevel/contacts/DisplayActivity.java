/*
 * Shows a contact's name, phone and photo on four swipeable preview pages; the second page carries
 * a native ad view instead. start() puts the contact into static fields and launches the activity
 * for a result. onCreate animates the layout in, attaches the pager adapter, and sets up ads and,
 * unless the group-one flag is on, billing. The adapter builds each page through createPageView,
 * which records each emoji page's image views in pageHolders so destroyItem and onDestroy can
 * release their images. The back key, the close button and any press above or below the pager all
 * leave through closeWithAnimation, which finishes once the exit animation has run.
 */
package com.talbevel.contacts;

import billing.Purchase;

import ads.NativeAdHolder;

import app.features.FeatureFlags;
import app.sharing.AnalyticsHelper;
import app.sharing.PrefUtils;
import app.sharing.SecurePrefs;
import app.sharing.StatusBarHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.emoji.EmojiconTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.welriren.MntNative;

import java.util.ArrayList;

public class DisplayActivity extends AppCompatActivity implements BillingManager.BillingListener {

    /**
     * Static so that start() can hand the contact to the instance it launches without intent
     * extras. start() turns a null or empty name or phone into an empty string, and onDestroy
     * drops the photo reference.
     */
    private static String contactName = "";
    private static String contactPhone = "";
    private static Bitmap contactPhoto = null;

    private PreviewPagerAdapter pagerAdapter;
    private StatusBarHelper statusBarTint;
    private BillingManager purchaseManager;
    private ImageView indicatorImageView;
    private ViewPager previewPager;
    private LinearLayout previewLayout;

    /**
     * One-based number of the selected page, updated by onPageSelected: selecting position 2
     * stores 3.
     */
    private int currentPage = 1;

    /**
     * Image-view holders of the emoji pages, indexed with the ad page skipped: pager positions 0,
     * 2 and 3 map to indexes 0, 1 and 2, so the fourth slot stays null. initPageHolders fills it
     * with nulls so set() can address any index.
     */
    private ArrayList<PreviewPageHolder> pageHolders = new ArrayList<>(4);
    /**
     * One indicator image per pager position, indexed directly by onPageSelected, so its length
     * has to match the adapter's count of four.
     */
    private int[] indicatorIcons = new int[]{
            R.mipmap.ic_preview_indicator1,
            R.mipmap.ic_preview_indicator2,
            R.mipmap.ic_preview_indicator3,
            R.mipmap.ic_preview_indicator4
    };

    /**
     * 原生广告
     */
    private MntNative nativeAd;
    private String nativeAdPlacement = "11304_53342";

    /**
     * Stores the contact in the static fields first and then launches with request code 8000, so
     * the caller gets the result through its own onActivityResult.
     */
    public static void start(Activity activity, String cname, String phone, Bitmap photo) {

        contactName = (TextUtils.isEmpty(cname) ? "" : cname);
        contactPhone = (TextUtils.isEmpty(phone) ? "" : phone);

        contactPhoto = photo;
        Intent intent = new Intent(activity, DisplayActivity.class);
        activity.startActivityForResult(intent, 8000);
    }

    /**
     * ArrayList.set throws for an index not yet present, so the four slots are created as nulls
     * before any page is built.
     */
    private void initPageHolders() {

        for (int i = 0; i < 4; i++) {
            pageHolders.add(i, null);
        }
    }

    /**
     * ads
     */
    private NativeAdHolder adManager = null;

    // ad page view, inflated once and reused
    private View adPageView = null;

    private void setupAds() {

        // When the group-one flag is on, no billing manager is created, so purchaseManager stays
        // null and the ad holder below receives a null listener.
        if (!FeatureFlags.isGroupOneEnabled()) {

            // Refreshes the shared ownership flags for both remove-ads SKUs from SecurePrefs
            // before the billing manager is created.
            PurchaseConfig.removeAdsOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.removeAdsSku);
            PurchaseConfig.removeAdsDiscountOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.removeAdsDiscountSku);

            purchaseManager = new BillingManager(this);
        }

        // Built in every case; createPageView takes the ad page's view from it, so it must exist
        // before the pager builds position 1.
        adManager = new NativeAdHolder(this);
        adManager.setTitleIndex(2);
        adManager.init();
        adManager.setListener(purchaseManager);
    }


    /**
     * Animation
     */
    private void closeWithAnimation() {

        // Fades the layout out and slides it 1000 px right over 320 ms, the reverse of the entry
        // animation in onCreate.
        if (previewLayout != null) {
            previewLayout.animate().alpha(0.0f).setDuration(320).start();
            previewLayout.animate().translationX(1000).setDuration(320).start();
        }

        // finish() is posted after the same 320 ms so the exit animation plays out; finishing at
        // once would cut it off.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 320);
    }

    /**
     * Used only as a container for the two image views of one emoji page so their images can be
     * released later; it is never added to a layout.
     */
    class PreviewPageHolder extends View {

        ImageView backgroundView;
        RoundedImageView headView;

        public PreviewPageHolder(Context context) {
            super(context);
        }
    }

    /**
     * Builds the view for one pager position. Position 1 is the ad page; every other position is
     * an emoji page filled from the static contact fields, whose image views are recorded in
     * pageHolders.
     */
    protected View createPageView(int pagePos) {

        View bgView;

        if (pagePos == 1) {

            // Native Ad
            if (adPageView != null) {

                bgView = adPageView;

            } else {

                adPageView = LayoutInflater.from(this).inflate(R.layout.preview_fragment4, null);

                FrameLayout frameView = (FrameLayout) adPageView.findViewById(R.id.bg_view);
                final View adView = this.adManager.getView();

                // The holder's view is detached before it is placed in this page's frame, centered
                // at its own wrapped size.
                this.adManager.detachView();

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                frameView.addView(adView, params);

                bgView = adPageView;
            }


        } else {

            // Emoji page view
            int layoutId;

            // Positions after the ad page shift down by one so the emoji pages use consecutive
            // indexes: positions 0, 2 and 3 become 0, 1 and 2.
            if (pagePos > 1) {
                pagePos -= 1;
            }

            // page layouts and background images are consecutive resources
            layoutId = R.layout.preview_fragment1 + pagePos;
            // Example: position 3 gives pagePos 2, so the page uses R.layout.preview_fragment1 + 2
            // and R.mipmap.preview_bg1 + 2.
            bgView = LayoutInflater.from(this).inflate(layoutId, null);

            ImageView bgImageView = (ImageView) bgView.findViewById(R.id.bg_image_view);
            bgImageView.setImageResource(R.mipmap.preview_bg1 + pagePos);

            RoundedImageView headImageView = (RoundedImageView) bgView.findViewById(R.id.head_image_view);
            EmojiconTextView contactNameTextView = (EmojiconTextView) bgView.findViewById(R.id.contact_name_text_view);
            TextView phoneTextView = (TextView) bgView.findViewById(R.id.phone_text_view);

            // In the Fbm variant the photo, name and phone are hidden, leaving only the background
            // image.
            if (PurchaseConfig.isFbmVariant) {

                headImageView.setVisibility(View.GONE);
                contactNameTextView.setVisibility(View.GONE);
                // The phone view may be absent from a page layout, so it is only touched when
                // found.
                if (phoneTextView != null) {
                    phoneTextView.setVisibility(View.GONE);
                }

            } else {

                contactNameTextView.setText(contactName);

                // Without a contact photo, a default person icon is shown.
                if (contactPhoto != null) {
                    headImageView.setImageBitmap(contactPhoto);
                } else {
                    headImageView.setImageResource(R.mipmap.ic_person_white);
                }

                if (phoneTextView != null) {
                    phoneTextView.setText("Mobile " + contactPhone);
                }

            }

            PreviewPageHolder pageHolder = new PreviewPageHolder(this);

            pageHolder.backgroundView = bgImageView;
            pageHolder.headView = headImageView;

            // Overwrites whatever the slot held, so a page rebuilt after destroyItem refills its
            // slot.
            pageHolders.set(pagePos, pageHolder);
        }

        return bgView;
    }

    /**
     * Has a fixed count of four pages, and each item is the page view itself. saveState returns
     * null, so nothing is stored with the pager's instance state.
     */
    class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createPageView(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The ad page is only removed from the pager; its view stays in adPageView for reuse.
            if(position == 1){

                ((ViewPager)container).removeView((View) object);
            }
            else{

                // Applies the same position-to-index shift as createPageView, so the holder of
                // this page is found.
                if(position > 1 ) position = position-1;

                PreviewPageHolder pageHolder = pageHolders.get(position);

                if(pageHolder != null){

                    // Images are cleared and the slot is reset to null, so createPageView can
                    // refill it when the page comes back.
                    pageHolder.backgroundView.setImageBitmap(null);

                    if(contactPhoto != null){
                        pageHolder.headView.setImageBitmap(null);
                    } else{
                        pageHolder.headView.setImageDrawable(null);
                    }

                    recycleImage(pageHolder.backgroundView);
                    recycleImage( pageHolder.headView);

                    pageHolders.set(position, null);

                    ((ViewPager)container).removeView((View) object);
                }
            }

        }
    }

    /**
     * Part of BillingManager.BillingListener; the billing manager gets this activity as its
     * context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    public void onInventoryLoaded() {

    }

    /**
     * Reacts only to the remove-ads SKU, and only once PurchaseConfig.removeAdsOwned is already
     * true. The ad holder then updates its remove-ads button; a silent result skips the analytics
     * event.
     */
    @Override
    public void onPurchaseResult(Purchase purchase, boolean silent) {

        if (TextUtils.equals(PurchaseConfig.removeAdsSku, purchase.getSku())) {

            if (PurchaseConfig.removeAdsOwned) {

                if (adManager != null) {
                    adManager.updateRemoveAdsButton();
                }

                if (!silent) {
                    AnalyticsHelper.trackEventWithLabel(this, "remove_ad_buy_success", "Preview");
                }
            }
        }
    }

    /**
     * The billing manager gets the first chance at the result; only results it does not handle
     * reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (purchaseManager != null && !purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // use animation to hide layout
        closeWithAnimation();
    }

    @Override
    protected void onCreate(Bundle bundle) {

        // Window features have to be requested before the content view is set, hence before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        setContentView(R.layout.activity_preview);

        // Replaces the field's initial placement value with the one from string resources.
        nativeAdPlacement = getString(R.string.preview_native);

        initPageHolders();

        AnalyticsHelper.trackEvent(this, "edit_preview");

        // Clears the first-launch preference once the preview has been opened.
        PrefUtils.setBooleanPref(this, "key_first_launch", false);

        statusBarTint = new StatusBarHelper(this);
        statusBarTint.setColor(ContextCompat.getColor(DisplayActivity.this, R.color.colorStatusBar));

        previewLayout = (LinearLayout) findViewById(R.id.preview_layout);
        // The layout starts invisible and 1000 px to the right, then fades in and slides to 0 over
        // 320 ms, mirroring closeWithAnimation.
        previewLayout.setAlpha(0);

        // animate to show view
        previewLayout.animate().alpha(1.0f).setDuration(320).start();
        previewLayout.setTranslationX(1000);
        previewLayout.animate().translationX(0).setDuration(320).start();

        previewPager = (ViewPager) findViewById(R.id.preview_viewpager);

        // 显示页码
        indicatorImageView = (ImageView) findViewById(R.id.indicator_image_view);

        // Emoji 预览页面
        pagerAdapter = new PreviewPagerAdapter();
        previewPager.setAdapter(pagerAdapter);

        previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // position runs from 0 to 3, matching the four indicator icons.
                indicatorImageView.setBackgroundResource(indicatorIcons[position]);
                currentPage = position + 1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Fires on every scroll-state change, so a single swipe through dragging, settling
                // and idle logs the event more than once.
                AnalyticsHelper.trackEvent(DisplayActivity.this, "edit_preview_slide");
            }

        });

        ImageButton closeButton = (ImageButton) findViewById(R.id.close_image_button);

        // 关闭预览界面
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               closeWithAnimation();
            }
        });

        // Runs after the adapter is attached. ViewPager builds its pages later, at its first
        // layout, so adManager is ready when position 1 is created.
        setupAds();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // A press whose y lies above the pager's top or below its bottom closes the screen; the
        // event is still passed on. Example: with the pager top at 200 and height 800, y below 200
        // or above 1000 closes.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            float posY = ev.getY();

            int pager_loc[] = new int[2];
            previewPager.getLocationOnScreen(pager_loc);
            float pager_top_y = pager_loc[1];

            if (posY < pager_top_y || posY > (pager_top_y + previewPager.getHeight())) {
                // close page with animation
                closeWithAnimation();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Recycles the bitmap behind a BitmapDrawable shown in the view, skipping one already
     * recycled, then asks for a garbage collection. Other drawable types are left alone.
     */
    public void recycleImage(ImageView imageView) {

        if (imageView != null) {

            Drawable drawable = imageView.getDrawable();

            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bt = ((BitmapDrawable) drawable);
                Bitmap bitmap = bt.getBitmap();
                if (null != bitmap && !bitmap.isRecycled())
                    bitmap.recycle();
            }
            System.gc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (statusBarTint != null) {
            statusBarTint.release();
            statusBarTint = null;
        }

        // Drops the static photo so it is not held after this activity is gone.
        contactPhoto = null;

        indicatorImageView = null;

        // Releases the images of every emoji page still held, as destroyItem does for a single
        // page.
        for(int i =0 ; i< pageHolders.size(); i++){

            PreviewPageHolder pageHolder = pageHolders.get(i);

            if(pageHolder != null){

                pageHolder.backgroundView.setImageBitmap(null);

                if(contactPhoto != null){
                    pageHolder.headView.setImageBitmap(null);
                } else{
                    pageHolder.headView.setImageDrawable(null);
                }

                recycleImage(pageHolder.backgroundView);
                recycleImage(pageHolder.headView);
            }
        }

        pageHolders.clear();

        // Detaches all page views, including the reused ad page.
        previewPager.removeAllViews();

        if(nativeAd != null){
            nativeAd.clean();
        }

        if (this.adManager != null) {
            adManager.destroy();
        }

        if (this.purchaseManager != null) {

            // The billing manager is disposed and cleared once the activity is destroyed.
            purchaseManager.dispose();
            purchaseManager = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sessions open in onResume and close here, so each foreground period counts as one
        // analytics session.
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.startSession(this);

        if (this.adManager != null) {
            // Gives the ad holder a chance to retry through retryIfPending each time the activity
            // returns to the foreground.
            adManager.retryIfPending();
        }
    }


}
