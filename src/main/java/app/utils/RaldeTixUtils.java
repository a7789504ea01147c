/*
 * Picks, tracks and lists emoji style packages. A trial of a style lives in two preferences, the
 * trial package and its start time. startTryUse sets them, isTryUsing asks whether the trial is
 * still within AppConfig.refreshMs, and checkTryUseExpired clears an expired trial and, if it is
 * still the saved style, restores the default. listInstalledStyles scans installed packages for
 * the RaldeTixManager prefix and, when enabled, the two provider packages, then sorts them with
 * RaldeTixComparator.
 */
package app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.talbevel.contacts.AppConfig;
import com.talbevel.contacts.R;
import com.talbevel.contacts.emoji.EmojiConfig2;
import com.talbevel.contacts.emoji.RaldeTixManager;
import com.talbevel.contacts.emoji.FacebookEmojiProvider;
import com.talbevel.contacts.emoji.WhatsAppEmojiProvider;

import app.features.FeatureFlags;
import app.style.RaldeTixItem;
import app.style.RaldeTixComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RaldeTixUtils {
	
    /**
     * Collects each provider package that is installed and not switched off by its feature flag,
     * then picks one at random; with neither qualifying the result is an empty string.
     */
    public static String pickDefaultStyle(Context context) {
        ArrayList<String> styles = new ArrayList<String>();
        String pk = WhatsAppEmojiProvider.whatsAppPackage;
        if (AppUtils.createPackageContext(context, pk) != null && !FeatureFlags.isGroupTwoEnabled()) {
            styles.add(pk);
        }

        pk = FacebookEmojiProvider.facebookPackage;
        if (AppUtils.createPackageContext(context, pk) != null && !FeatureFlags.isGroupThreeEnabled()) {
            styles.add(pk);

        }

        int size = styles.size();

        if (size > 0) {
            // A fresh Random per call; with two candidates each is chosen about half the time,
            // with one it is always that one.
            return styles.get(new Random().nextInt(size));
        }
        return "";
    }
    
    /**
     * True only when pk is the stored, non-empty trial package and the trial began less than
     * AppConfig.refreshMs ago. A missing start time defaults to now, an elapsed time of 0, so a
     * trial with no stored time counts as active.
     */
    public static boolean isTryUsing(Context context, String pk) {
        boolean tryUsing = false;
        String currentStyle = PreferenceUtils.getString2(context, "KEY_TRY_USE_STYLE_PK", "");

        if (TextUtils.equals(currentStyle, pk)) {
            long now = System.currentTimeMillis();
            long startTime = PreferenceUtils.getLong2(context, "KEY_TRY_USE_STYLE_TIME_START", now);
            if (!TextUtils.isEmpty(currentStyle) && now - startTime < AppConfig.refreshMs) {
                tryUsing = true;
            }
        }
        return tryUsing;
    }
    
    /**
     * Matches either provider package exactly or any name with the RaldeTixManager prefix;
     * packageName must be non-null, since the prefix test calls startsWith on it.
     */
    public static boolean isBuiltInStyle(String packageName) {
        return TextUtils.equals(packageName, WhatsAppEmojiProvider.whatsAppPackage)
                || TextUtils.equals(packageName, FacebookEmojiProvider.facebookPackage)
                || packageName.startsWith(RaldeTixManager.packagePrefix);
    }
    
    public static void clearTryUse(Context context) {
        if (context != null) {
            PreferenceUtils.putString2(context, "KEY_TRY_USE_STYLE_PK", "");
            // The start time is moved a day back rather than removed; with the package emptied,
            // isTryUsing and checkTryUseExpired both treat the trial as over.
            PreferenceUtils.putLong2(context, "KEY_TRY_USE_STYLE_TIME_START", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        }
    }

    public static void startTryUse(Context context, String pkn) {
        // An empty package name or null context leaves any running trial untouched; otherwise it
        // is replaced and its clock restarts at now.
        if (TextUtils.isEmpty(pkn) || context == null) {
            return;
        }
        PreferenceUtils.putString2(context, "KEY_TRY_USE_STYLE_PK", pkn);
        PreferenceUtils.putLong2(context, "KEY_TRY_USE_STYLE_TIME_START", System.currentTimeMillis());
    }
    
    public static void checkTryUseExpired(Context context) {
        String current = EmojiConfig2.getRaldeTix(context);

        String mCurrentTryPkn = PreferenceUtils.getString2(context,
                "KEY_TRY_USE_STYLE_PK", "");
        long now = System.currentTimeMillis();
        long startTime = PreferenceUtils.getLong2(context, "KEY_TRY_USE_STYLE_TIME_START", now);

        // Worked case: with refreshMs of 60000 and a trial started 61000 ms ago the trial is
        // cleared; at exactly 60000 isTryUsing already reports false, but this strict check waits
        // for a later call.
        if (!TextUtils.isEmpty(mCurrentTryPkn) && (now - startTime) > AppConfig.refreshMs) {
            clearTryUse(context);
            // The default is restored only while the saved style is still the trial package; a
            // style chosen since then is kept.
            if (current.equals(mCurrentTryPkn)) {
                EmojiConfig2.saveRaldeTix(context, EmojiConfig2.getDefaultStyle(context));
            }
        }
    }
    
    /**
     * Its package is whatever EmojiConfig2 reports as default, it uses the app's own context
     * rather than a style package context, and it is always marked installed.
     */
    public static RaldeTixItem createDefaultStyle(Context context) {
        RaldeTixItem defaultStyle = new RaldeTixItem();

        defaultStyle.setType(RaldeTixManager.TYPE_DEFAULT);
        defaultStyle.setPkn(EmojiConfig2.getDefaultStyle(context));
        defaultStyle.setContext(context);
        defaultStyle.setDisplayName(context.getString(R.string.emoji_style_default_name));
        defaultStyle.setInstalled(true);

        return defaultStyle;
    }
    
    /**
     * Lists packages starting with packagePrefix, plus the extra styles when includeExtraStyles is
     * set. Packages whose context cannot be created are skipped. The list is sorted with
     * RaldeTixComparator.
     */
    public static List<RaldeTixItem> listInstalledStyles(Context context) {
        List<RaldeTixItem> availableStyles = new ArrayList<RaldeTixItem>();

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // An empty or null package list returns an empty list without sorting or logging.
        if (packages != null && packages.size() > 0) {
            for (PackageInfo pkg : packages) {
                String pkn = pkg.packageName;
                if (pkn.startsWith(RaldeTixManager.packagePrefix)) {
                    // A prefix package whose context cannot be created is left out of the list.
                    Context styleContext = AppUtils.createPackageContext(context, pkn);
                    if (styleContext != null) {
                        RaldeTixItem style = new RaldeTixItem();
                        style.setType(RaldeTixManager.TYPE_INSTALLED);
                        style.setPkn(pkn);
                        style.setContext(styleContext);
                        // ResUtils yields an empty string when the style package has no string
                        // resource with that name.
                        String displayName = ResUtils.getStringByName(styleContext, RaldeTixManager.displayNameRes);
                        // A missing display-name string falls back to the same fixed name that
                        // com.talbevel.style.os always gets.
                        displayName = TextUtils.isEmpty(displayName) ? "iPhone" : displayName;

                        if (pkn.equals("com.talbevel.style.os")) {
                            displayName = "iPhone";
                        } 
                        style.setDisplayName(displayName);
                        style.setInstalled(true);
                        style.setUpdateTime(pkg.lastUpdateTime);
                        availableStyles.add(style);
                    }
                }
                // Provider packages are matched case-insensitively here, unlike the exact
                // comparison in isBuiltInStyle.
                if (RaldeTixManager.includeExtraStyles) {
                    if (pkn.equalsIgnoreCase(WhatsAppEmojiProvider.whatsAppPackage)) {
                        Context styleContext = AppUtils.createPackageContext(context, pkn);
                        if (styleContext != null) {
                            RaldeTixItem style = new RaldeTixItem();
                            style.setType(RaldeTixManager.TYPE_WHATSAPP);
                            style.setPkn(pkn);
                            style.setContext(styleContext);
                            style.setDisplayName("WhatsApp");
                            style.setInstalled(true);
                            style.setUpdateTime(pkg.lastUpdateTime);
                            availableStyles.add(style);
                        }
                        continue;
                    } else if (pkn.equalsIgnoreCase(FacebookEmojiProvider.facebookPackage)) {
                        Context styleContext = AppUtils.createPackageContext(context, pkn);
                        if (styleContext != null) {
                            RaldeTixItem style = new RaldeTixItem();
                            style.setType(RaldeTixManager.TYPE_FACEBOOK);
                            style.setPkn(pkn);
                            style.setContext(styleContext);
                            style.setDisplayName("Facebook");
                            style.setInstalled(true);
                            style.setUpdateTime(pkg.lastUpdateTime);
                            availableStyles.add(style);
                        }

                    }
                }
            }
            for(RaldeTixItem i : availableStyles) {
            	Log.v("style", " 排序前 name: " + i.getDisplayName() + " pk: " + i.getPkn() + " upTime: " + i.getUpdateTime());
            }
            
            // Sorted in place; the order comes entirely from RaldeTixComparator, and the verbose
            // logs on either side show it before and after.
            Collections.sort(availableStyles, new RaldeTixComparator());
            
            for(RaldeTixItem i : availableStyles) {
            	Log.v("style", " 排序后 name: " + i.getDisplayName() + " pk: " + i.getPkn() + " upTime: " + i.getUpdateTime());
            }
            
        }

        return availableStyles;
    }

}
