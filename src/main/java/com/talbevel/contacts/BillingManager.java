/*
 * Wraps an in-app billing helper for one BillingListener host. The constructor builds an IabHelper
 * from a key string resource and starts setup, and a successful setup goes straight on to an
 * inventory query. The inventory callback rebuilds the six ownership flags in PurchaseConfig from
 * what the store reports and brings SecurePrefs in line with them. The purchase callback sets and
 * stores the flag of the bought SKU, and both callbacks end by notifying the host. Purchases start
 * only once setupComplete is true, and their results must be passed to handleActivityResult.
 * dispose nulls the helper, which every callback checks so that late results are dropped.
 */
package com.talbevel.contacts;

import billing.IabHelper;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.aoemo.emojicontact.fb.R;

import app.sharing.SecurePrefs;

import java.util.List;

/**
 * 对购买过程进行管理
 */
public class BillingManager {
    private static final String TRIVIALDRIVE = "TrivialDrive";
    /**
     * Null after dispose; each callback and public method tests it before use.
     */
    IabHelper iabHelper;
    /**
     * Becomes true only when the inventory query issued from setup is accepted; until then
     * launchPurchaseFlow shows a wait toast instead of buying.
     */
    boolean setupComplete = false;
    /**
     * Supplies the context for resources, prefs and toasts and receives the results; it must be an
     * Activity for a purchase to launch.
     */
    private BillingListener host;

    /**
     * 购买回调监听
     */
    public interface BillingListener{
        /**
         * 通知主线程更新视图
         * @param purchase purchase
         * @param alreadyOwned 此前是否已购买过该商品
         */
        void onPurchaseResult(Purchase purchase, boolean alreadyOwned);

        /**
         * 查询已购商品完成
         */
        void onInventoryLoaded();

        /**
         * 获取上下文
         * @return context
         */
        Context getContext();
    }

    /**
     * Field initializers run before this body, so inventoryListener is already assigned when the
     * setup callback passes it on. setupComplete changes only inside that callback.
     */
    public BillingManager(BillingListener host){
        // 锁定host为当前的Activity 以获取到context
        this.host = host;
        String base64EncodedPublicKey = host.getContext().getString(R.string.BASE64_PUBLIC_KEY);

        Log.d(TRIVIALDRIVE, "Creating IAB helper.");
        iabHelper = new IabHelper(host.getContext(), base64EncodedPublicKey);
        iabHelper.setDebugLogging(false);

        Log.d(TRIVIALDRIVE, "Starting setup.");
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.d(TRIVIALDRIVE, "Setup finished.");

                // On setup failure the error is only logged: no query runs and setupComplete stays
                // false, so every later launchPurchaseFlow only shows the toast.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TRIVIALDRIVE, "Setup successful. Querying inventory.");
                // setupComplete follows whether queryInventory accepted the request, not the
                // outcome of the query; the flags themselves are filled in by inventoryListener.
                if (iabHelper.queryInventory(inventoryListener)) {
                    setupComplete = true;
                }
            }
        });
    }

    /**
     * Receives the outcome of each launchPurchaseFlow; it checks for disposal, a failed result and
     * verification, in that order, before any state changes.
     */
    IabHelper.PurchaseFinishedListener purchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TRIVIALDRIVE, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                return;
            }
            if (!verifyPurchase(purchase)) {
                logError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TRIVIALDRIVE, "Purchase successful.");

            // 是否已经购买过此商品
            boolean purchasedBefore = SecurePrefs.isFeatureEnabled(host.getContext(),purchase.getSku());
            // purchasedBefore is read before any write, so it reflects the stored state prior to
            // this purchase; reading it afterwards would give true for every known SKU. A known
            // SKU sets its PurchaseConfig flag and stores it with the SKU as key. An unmatched SKU
            // changes nothing, yet the host is still notified.
            if (TextUtils.equals(PurchaseConfig.removeAdsSku,purchase.getSku())) {
                PurchaseConfig.removeAdsOwned = true;
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.removeAdsSku,PurchaseConfig.removeAdsOwned);
            } else if (TextUtils.equals(PurchaseConfig.removeAdsDiscountSku, purchase.getSku())) {
                PurchaseConfig.removeAdsDiscountOwned = true;
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.removeAdsDiscountSku,PurchaseConfig.removeAdsDiscountOwned);
            } else if (TextUtils.equals(PurchaseConfig.fbStyleSku, purchase.getSku())) {
                PurchaseConfig.fbStyleOwned  = true;
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.fbStyleSku,PurchaseConfig.fbStyleOwned);
            } else if (TextUtils.equals(PurchaseConfig.fbStyleDiscountSku, purchase.getSku())) {
                PurchaseConfig.fbStyleDiscountOwned  = true;
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.fbStyleDiscountSku,PurchaseConfig.fbStyleDiscountOwned);
            } else if (TextUtils.equals(PurchaseConfig.wspStyleSku, purchase.getSku())) {
                PurchaseConfig.wspStyleOwned = true;
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.wspStyleSku,PurchaseConfig.wspStyleOwned);
            } else if (TextUtils.equals(PurchaseConfig.wspStyleDiscountSku, purchase.getSku())) {
                PurchaseConfig.wspStyleDiscountOwned = true;
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.wspStyleDiscountSku,PurchaseConfig.wspStyleDiscountOwned);
            }

            // 通知View更新视图
            if(host != null) host.onPurchaseResult(purchase,purchasedBefore);
        }
    };

    /**
     * Called when the query started by setup ends. Each flag is overwritten with whether the
     * inventory holds that SKU, so a flag can turn false as well as true.
     */
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryFinished(IabResult result, Inventory inventory) {
            Log.d(TRIVIALDRIVE, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            List<Purchase> purchases = inventory.getAllPurchases();
            Log.d(TRIVIALDRIVE, "Query inventory was successful." + purchases.size());

            for(Purchase purchase : purchases){
            }
            // 去广告
            PurchaseConfig.removeAdsOwned = inventory.hasPurchase(PurchaseConfig.removeAdsSku);
            PurchaseConfig.removeAdsDiscountOwned = inventory.hasPurchase(PurchaseConfig.removeAdsDiscountSku);

            PurchaseConfig.fbStyleOwned = inventory.hasPurchase(PurchaseConfig.fbStyleSku);
            PurchaseConfig.fbStyleDiscountOwned = inventory.hasPurchase(PurchaseConfig.fbStyleDiscountSku);

            PurchaseConfig.wspStyleOwned = inventory.hasPurchase(PurchaseConfig.wspStyleSku);
            PurchaseConfig.wspStyleDiscountOwned = inventory.hasPurchase(PurchaseConfig.wspStyleDiscountSku);

            // check去广告是否成功同步
            if(PurchaseConfig.removeAdsOwned != SecurePrefs.isFeatureEnabled(host.getContext(),PurchaseConfig.removeAdsSku)){
                // Prefs are written only where they differ from the inventory. Example: a stored
                // removeads value of true while the inventory lacks it gives removeAdsOwned false,
                // so the stored value is rewritten to false. The five checks below follow the same
                // rule.
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.removeAdsSku,PurchaseConfig.removeAdsOwned);
            }
            if(PurchaseConfig.removeAdsDiscountOwned != SecurePrefs.isFeatureEnabled(host.getContext(),PurchaseConfig.removeAdsDiscountSku)){
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.removeAdsDiscountSku,PurchaseConfig.removeAdsDiscountOwned);
            }
            // check fb style
            if(PurchaseConfig.fbStyleOwned != SecurePrefs.isFeatureEnabled(host.getContext(),PurchaseConfig.fbStyleSku)){
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.fbStyleSku,PurchaseConfig.fbStyleOwned);
            }
            if(PurchaseConfig.fbStyleDiscountOwned != SecurePrefs.isFeatureEnabled(host.getContext(),PurchaseConfig.fbStyleDiscountSku)){
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.fbStyleDiscountSku,PurchaseConfig.fbStyleDiscountOwned);
            }
            // check whatsapp style
            if(PurchaseConfig.wspStyleOwned != SecurePrefs.isFeatureEnabled(host.getContext(),PurchaseConfig.wspStyleSku)){
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.wspStyleSku,PurchaseConfig.wspStyleOwned);
            }
            if(PurchaseConfig.wspStyleDiscountOwned != SecurePrefs.isFeatureEnabled(host.getContext(),PurchaseConfig.wspStyleDiscountSku)){
                SecurePrefs.setFeatureEnabled(host.getContext(),PurchaseConfig.wspStyleDiscountSku,PurchaseConfig.wspStyleDiscountOwned);
            }

            // The host is told only after the flags and prefs agree with the inventory.
            if(host != null) host.onInventoryLoaded();
        }
    };

    private void logError(String msg) {
        Log.e(TRIVIALDRIVE, "**** TrivialDrive Error: " + msg);
    }

    /**
     * Does nothing once disposed. A purchase launches only when the host is an Activity, with
     * request code 10001; the result arrives in that Activity's onActivityResult and must be
     * forwarded to handleActivityResult.
     */
    public void launchPurchaseFlow(String skuInfo,String extraData) {
        if (iabHelper != null) {
            if(!setupComplete){
                Toast.makeText(host.getContext(),"InAppBilling not stepup, plz wait...",Toast.LENGTH_SHORT).show();
                return;
            }
            if (host instanceof Activity) {
                iabHelper.launchPurchaseFlow(((Activity) host), skuInfo, 10001,purchaseFinishedListener, extraData);
            }
        }
    }

    /**
     * Returns true if subscriptions are supported.
     *
     * @return true if subscriptions are supported.
     */
    public boolean isSubscriptionSupported() {
        // Reports false after dispose instead of calling the null helper.
        if (iabHelper == null) return false;
        return iabHelper.isSubscriptionSupported();
    }

    /**
     * Call this from the onActivityResult method of your Activity. This method will let the library
     * handle the returning intent as necessary.
     *
     * @param requestCode Activity's request code.
     * @param resultCode  Activity's result code.
     * @param data        Activity's data.
     * @return true if Billing Library handled the activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TRIVIALDRIVE, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // A disposed manager claims nothing, so the caller handles the result itself.
        if (iabHelper == null) return false;

        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Not handled by Billing Library, handle it yourself (or not).
            return false;
        }

        // Billing Library handled the response. Yay!
        return true;
    }

    boolean verifyPurchase(Purchase p) {
        String developerPayload = p.getDeveloperPayload();
        // 未校验签名, 始终返回true
        return true;
    }

    /**
     * A second call does nothing because the helper is already null. Afterwards the callbacks
     * return early and the public methods return false or do nothing.
     */
    public void dispose() {
        Log.d(TRIVIALDRIVE, "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }
}
