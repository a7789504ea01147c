package com.talbevel.contacts;

public class AppConfig {

    /**
     * These compare fixed literals, so isPlayBuild is always false and isFbBuild always true.
     */
    public static final boolean isPlayBuild = "fbm".equalsIgnoreCase("play");
    public static final boolean isFbBuild = "fbm".equalsIgnoreCase("fbm")
            || "fbm".equalsIgnoreCase("_e2_push0001");


    public static boolean TEST_MODE = false;
    public static boolean featureFlag = false;
    public static boolean checkFlag = false;
    public static final String[] skinToneCodes = {"", "1f3fb", "1f3fc", "1f3fd", "1f3fe", "1f3ff"};
    public static boolean statusFlag = false;
    public static boolean activeFlag = true;
    public static boolean removeAdsPurchased = false;
    public static boolean removeAdsDiscountPurchased = false;
    public static boolean whatsappStylePurchased = false;
    public static boolean whatsappStyleDiscountPurchased = false;
    public static boolean fbStylePurchased = false;
    public static boolean fbStyleDiscountPurchased = false;

    static {

        // 86,394,000 ms is 23 h 59 min 54 s, six seconds short of a day.
        expiryMs = 86394000L;
        refreshMs = 86394000L;

        skuRemoveAds = "removeads";
        skuRemoveAdsDiscount = "removeadsdiscount";
        skuStyleWhatsapp = "stylewhatsapp";
        skuStyleWhatsappDiscount = "stylewhatsappdiscount";
        skuStyleFb = "stylefb";
        skuStyleFbDiscount = "stylefbdiscount";
    }

    public static long expiryMs;
    public static long refreshMs;



    public static String skuRemoveAds;
    public static String skuRemoveAdsDiscount;

    public static String skuStyleWhatsapp;
    public static String skuStyleWhatsappDiscount;

    public static String skuStyleFb;
    public static String skuStyleFbDiscount;
}
