/*
 * Helpers that open another installed package's context, build a store-details intent and report
 * whether any network is connected. buildMarketIntentChecked can first require a connection
 * through isNetworkConnected. It then resolves the intent and pins it to the com.android.vending
 * activity when that activity is listed. createPackageContext turns a missing package into null
 * rather than an exception.
 */
package app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class AppUtils {
	/**
	 * A non-null result doubles as an installed test for callers; CONTEXT_IGNORE_SECURITY lets the
	 * foreign context load even where security checks would otherwise refuse it.
	 */
	public static Context createPackageContext(Context context, String packageName) {
        Context targetContext = null;
        try {
        	targetContext = context.createPackageContext(packageName,
        			Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
        	// package not installed
        }
        return targetContext;
    }
	
	public static Intent buildMarketIntentChecked(Context context,
			String packageName, boolean checkIfNetworkAvailable) {
		// When the check is requested and nothing is connected the result is null, so callers must
		// handle a null intent.
		if (checkIfNetworkAvailable) {
			if (!isNetworkConnected(context)) {
				return null;
			}
		}
		// With a null packageName the app's own id is used with no referrer; otherwise this app is
		// named as source, e.g. package x.y asked from app a.b gives
		// id=x.y&referrer=utm_source%3Da.b.
		String pk = packageName == null ? context.getPackageName() : packageName + "&referrer=utm_source%3D"
                + context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + pk);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(marketIntent, 0);
        // prefer the Play Store app when it can handle the intent
        for (ResolveInfo resolveInfo : infos) {
            if (TextUtils.equals(
                    resolveInfo.activityInfo.applicationInfo.packageName,
                    "com.android.vending")) {
                // A pinned component opens that activity directly without a chooser; when no
                // listed activity matches, the intent stays implicit.
                marketIntent.setComponent(new ComponentName(
                        resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name));
                break;
            }
        }
        return marketIntent;
    }
	
	public static Intent buildMarketIntent(Context context,
			String packageName) {
		return buildMarketIntentChecked(context, packageName, true);
	}
	
	/**
	 * True as soon as any entry from getAllNetworkInfo reports connected; false when the service
	 * or its list is missing.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].isConnected()) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

}
