/*
 * Static settings for emoji styles. The chosen style is kept as a string preference, and a
 * provider table maps package names to a label and a lookup name. The helpers count installed
 * providers, look up a row's third column, and report an analytics event. EmojiManager reads the
 * saved style to pick its provider.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.text.TextUtils;

import app.sharing.AnalyticsHelper;
import app.sharing.MarketIntents;
import app.sharing.PrefUtils;

public class EmojiConfig2 {
    public static final String[] sampleCodes = new String[]{"1f60a", "1f43c", "1f4a9", "1f680", "1f381"};
    public static final String[] sampleResourceNames = new String[]{"e_1f60a", "e_1f43c", "e_1f4a9", "e_1f680", "e_1f381"};
    public static final String[] fallbackNames = new String[]{"e1686", "e0864", "e1413", "e1832", "e0619"};
    public static final String[] unicodeCodes = new String[]{"1f600", "1f602", "1f618", "1f47b", "1f43c", "1f435", "1f354", "1f355", "1f31a", "26bd", "1f3dd", "1f680", "1f308", "1f4a3", "2764", "1f199"};
    public static final String[] styleResourceNames = new String[]{"e_1f60a", "e_1f43c", "e_1f4a9", "e_1f680", "e_1f60a", "e_1f43c", "e_1f4a9", "e_1f680", "e_1f60a", "e_1f43c", "e_1f4a9", "e_1f680", "e_1f60a", "e_1f43c", "e_1f4a9", "e_1f680"};
    public static final String[] altResourceNames = new String[]{"e1358", "e1360", "e1371", "e1359", "e1358", "e1360", "e1371", "e1359", "e1358", "e1360", "e1371", "e1359", "e1358", "e1360", "e1371", "e1359"};
    /**
     * Each row is {package name, label, lookup name}. Row 0 has an empty package, so
     * countInstalledProviders skips it. getDrawableByResourceName uses the third column as a
     * drawable name inside the package's own context.
     */
    public static final String[][] providerTable = new String[][]{{"", "System", ""}, {StyleOsEmojiProvider.styleOsPackage, "iPhone", "e_1f602"}, {WhatsAppEmojiProvider.whatsAppPackage, "WhatsApp", "e1358"}, {FacebookEmojiProvider.facebookPackage, "Facebook", "1f60a"}};

    public EmojiConfig2() {
    }

    /**
     * Counts the rows that have a non-empty package and for which getPackageContext returns a
     * non-null context. The result runs from 0 to the number of rows that name a package.
     */
    public static int countInstalledProviders(Context context) {
        int count = 0;

        for(int row = 0; row < providerTable.length; ++row) {
            String packageName = providerTable[row][0];
            if(!TextUtils.isEmpty(packageName)) {
                Context pctx = MarketIntents.getPackageContext(context, packageName);
                if(pctx != null) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Returns the third column of the first row whose package equals the argument, or null when no
     * row matches. TextUtils.equals treats two nulls as equal.
     */
    public static String getCodeForProvider(String packageName) {
        for(int i = 0; i < providerTable.length; ++i) {
            String[] providerRow = providerTable[i];
            if(TextUtils.equals(providerRow[0], packageName)) {
                return providerRow[2];
            }
        }

        return null;
    }

    /**
     * Stores the string that getRaldeTix reads back. EmojiManager.getProvider compares it with the
     * active provider's type and rebuilds the provider when they differ.
     */
    public static void saveRaldeTix(Context context, String style) {
        PrefUtils.setStringPref(context, "KEY_EMOJI_STYLE", style);
    }

    /**
     * Writes no preference. It reports an analytics event labelled with the title, or with the
     * app's package name when the title is empty; a null context does nothing.
     */
    public static void saveEmojiPackage(Context context, String key, String title) {
        if(context != null) {
            AnalyticsHelper.trackEventWithLabel(context, key, TextUtils.isEmpty(title)?context.getPackageName():title);
        }

    }

    /**
     * Falls back to getDefaultStyle when no style has been saved.
     */
    public static String getRaldeTix(Context context) {
        return PrefUtils.getStringPref(context, "KEY_EMOJI_STYLE", getDefaultStyle(context));
    }

    public static String getDefaultStyle(Context context) {
        return "";
    }
}
