/*
 * Loads purchase ownership from secure storage into the static fields of PurchaseConfig, and
 * reports three feature groups, each unlocked by either the full-price or the discount purchase.
 * The isGroup methods only read those fields, so loadFeatureFlags must run first for stored
 * purchases to count.
 */
package app.features;

import android.content.Context;

import com.talbevel.contacts.PurchaseConfig;

import app.sharing.SecurePrefs;

public class FeatureFlags {
    // Only flags not yet known as owned are read from storage.
    public static void loadFeatureFlags(Context context) {
        // A flag that is already true is never overwritten, so ownership set earlier in memory
        // survives a load that finds nothing stored. This method never clears a flag.
        if (!PurchaseConfig.removeAdsOwned)
            PurchaseConfig.removeAdsOwned = SecurePrefs.isFeatureEnabled(context, PurchaseConfig.removeAdsSku);
        if (!PurchaseConfig.removeAdsDiscountOwned)
            PurchaseConfig.removeAdsDiscountOwned = SecurePrefs.isFeatureEnabled(context, PurchaseConfig.removeAdsDiscountSku);
        if (!PurchaseConfig.wspStyleOwned)
            PurchaseConfig.wspStyleOwned = SecurePrefs.isFeatureEnabled(context, PurchaseConfig.wspStyleSku);
        if (!PurchaseConfig.wspStyleDiscountOwned)
            PurchaseConfig.wspStyleDiscountOwned = SecurePrefs.isFeatureEnabled(context, PurchaseConfig.wspStyleDiscountSku);
        if (!PurchaseConfig.fbStyleOwned)
            PurchaseConfig.fbStyleOwned = SecurePrefs.isFeatureEnabled(context, PurchaseConfig.fbStyleSku);
        if (!PurchaseConfig.fbStyleDiscountOwned)
            PurchaseConfig.fbStyleDiscountOwned = SecurePrefs.isFeatureEnabled(context, PurchaseConfig.fbStyleDiscountSku);
    }

    public static boolean isGroupOneEnabled() {
        return PurchaseConfig.removeAdsOwned || PurchaseConfig.removeAdsDiscountOwned;
    }

    public static boolean isGroupTwoEnabled() {
        return PurchaseConfig.wspStyleOwned || PurchaseConfig.wspStyleDiscountOwned;
    }

    public static boolean isGroupThreeEnabled() {
        return PurchaseConfig.fbStyleOwned || PurchaseConfig.fbStyleDiscountOwned;
    }
}
