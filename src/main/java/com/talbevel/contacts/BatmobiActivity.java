/*
 * Shows one native ad view built by NativeAdHolder, centered on a background that closes the
 * screen when tapped. The placement from EXTRA_FROM sets the holder's title index and the
 * analytics label. When group one is off, a BillingManager is created and passed to the holder as
 * its listener. A successful remove-ads purchase then makes the holder update its button.
 */
package com.talbevel.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.NativeAdHolder;

import billing.Purchase;

import com.aoemo.emojicontact.fb.R;

import app.features.FeatureFlags;

import app.sharing.AnalyticsHelper;
import app.sharing.SecurePrefs;

public class BatmobiActivity extends AppCompatActivity implements View.OnClickListener,
        BillingManager.BillingListener
{
    private NativeAdHolder batmobiManager;
    /**
     * Taken from EXTRA_FROM. adTypeNames is indexed directly by it, so only the values 0 to 3 map
     * to a label.
     */
    private int adType = 1;
    private BillingManager billingHelper;
    private String[] adTypeNames = {
            "FeatureApp", "Androidemojiicon", "Preview", "设置菜单"
    };
    private FrameLayout adContainer;
    private View adView;

    @Override
    public void onPurchaseResult(Purchase purchase, boolean isOldPurchase) {
        // Reacts only to the remove-ads SKU, and only when PurchaseConfig.removeAdsOwned is
        // already true.
        if (TextUtils.equals(PurchaseConfig.removeAdsSku, purchase.getSku())) {
            if (PurchaseConfig.removeAdsOwned) {

                if (batmobiManager != null) {
                    batmobiManager.updateRemoveAdsButton();
                }

                // Restored purchases update the button but are not tracked as a new success.
                if (!isOldPurchase) {
                    AnalyticsHelper.trackEventWithLabel(this, "remove_ad_buy_success", adTypeNames[adType]);
                }
            }
        }
    }

    @Override
    public Context getContext() {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode,
                resultCode,
                data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.bg_view:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adType = getIntent().getIntExtra(MainActivity.EXTRA_FROM, 1);

        setContentView(R.layout.activity_batmobi);

        // Group one skips billing, so billingHelper stays null and the holder below gets a null
        // listener.
        if (!FeatureFlags.isGroupOneEnabled()) {
            PurchaseConfig.removeAdsOwned = SecurePrefs.isFeatureEnabled(this,
                    PurchaseConfig.removeAdsSku);
            PurchaseConfig.removeAdsDiscountOwned = SecurePrefs.isFeatureEnabled(this,
                    PurchaseConfig.removeAdsDiscountSku);

            billingHelper = new BillingManager(this);
        }

        batmobiManager = new NativeAdHolder(this);
        batmobiManager.setTitleIndex(adType);
        batmobiManager.init();
        batmobiManager.setListener(billingHelper);
        adView = batmobiManager.getView();

        adContainer = (FrameLayout)findViewById(R.id.bg_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The holder's view wraps its content and sits centered in the background frame.
        adContainer.addView(adView, params);


        // A tap on the background area finishes the activity.
        findViewById(R.id.bg_view).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        // Releases the holder and billing before the superclass teardown.
        if (batmobiManager != null) {
            batmobiManager.destroy();
        }

        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        super.onDestroy();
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
    }
}
