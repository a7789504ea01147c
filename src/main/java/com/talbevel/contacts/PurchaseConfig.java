/*
 * Keeps purchase state as mutable statics shared across the app: SKU strings that serve both as
 * purchase ids and as SecurePrefs keys, one ownership flag per SKU that BillingManager overwrites,
 * and a few switches.
 */
package com.talbevel.contacts;

public class PurchaseConfig {
    // 切换渠道
    public static final boolean isPlayVariant = "fbm".equalsIgnoreCase("play");
    /**
     * Because both compare the literal "fbm", isPlayVariant is false and isFbmVariant is true.
     */
    public static final boolean isFbmVariant  = "fbm".equalsIgnoreCase("fbm");

    public static boolean debugFlag = false;
    public static boolean testFlag = false;

    public static final String [] skinToneModifiers = {
            "", "1f3fb", "1f3fc", "1f3fd", "1f3fe", "1f3ff",
    };
    public static boolean premiumUnlocked = false;
    public static boolean defaultEnabled = true;
    // 是否去广告购买状态
    public static boolean removeAdsOwned = false;
    // 折扣去广告购买状态
    public static boolean removeAdsDiscountOwned = false;
    // 购买wspStyle
    public static boolean wspStyleOwned = false;
    // 购买wspStyle折扣标志
    public static boolean wspStyleDiscountOwned = false;
    // 购买FbStyle
    public static boolean fbStyleOwned = false;
    // 购买FbStyle折扣标志
    public static boolean fbStyleDiscountOwned = false;
    // 折扣生效时长, 24小时减6秒
    public static long discountWindowMillis = 24 * 3600 * 1000 - 6 * 1000;


    /**
     * Each plain SKU has a discount twin; the turntable sells only the discount ones, while
     * BillingManager tracks all six.
     */
    public static String removeAdsSku = "removeads";
    public static String removeAdsDiscountSku = "removeadsdiscount";

    public static String wspStyleSku = "stylewhatsapp";
    public static String wspStyleDiscountSku = "stylewhatsappdiscount";

    public static String fbStyleSku = "stylefb";
    public static String fbStyleDiscountSku = "stylefbdiscount";
}
