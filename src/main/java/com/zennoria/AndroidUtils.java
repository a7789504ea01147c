/*
 * Static Android helpers used by the update code. They read and write default SharedPreferences
 * with fallbacks for a null context, check connectivity, and query external storage state and
 * path. They also build a market details intent that names the store activity when one resolves.
 * getMarketIntent calls buildMarketIntent with the network check on, and buildMarketIntent then
 * calls isNetworkConnected, so that path can return null.
 */
package com.zennoria;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.List;

public class AndroidUtils {	

	/**
	 * Returns null after printing the stack trace when the package is not installed;
	 * isMarketInstalled relies on that null as its not-installed signal.
	 */
	public static Context getPackageContext(Context context, String packageName) {
		Context pkgContext = null;
		try {
			pkgContext = context.createPackageContext(packageName,
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pkgContext;
	}

	/**
	 * Returns defaultValue when context is null, so callers may pass a missing context without
	 * checking it first.
	 */
	public static int getIntPref(Context context, String key, int defaultValue) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getInt(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static String getStringPref(Context context, String key, String defaultValue) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String value = sp.getString(key, defaultValue);
			// A stored literal string "null" is mapped to defaultValue, the same as a missing key.
			return "null".equals(value) ? defaultValue : value;
		} else {
			return defaultValue;
		}
	}

	public static long getLongPref(Context context, String key, long defaultValue) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getLong(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * commit() writes synchronously and its boolean result is not used; a null context makes this
	 * and the other put helpers do nothing.
	 */
	public static void putIntPref(Context context, String key, int value) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putInt(key, value).commit();
		}
	}

	public static void putStringPref(Context context, String key, String value) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putString(key, value).commit();
		}
	}

	public static void putLongPref(Context context, String key, long value) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putLong(key, value).commit();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Network[] networks = connectivityManager.getAllNetworks();
			for (Network network : networks) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
				if (networkInfo == null) {
					continue;
				}
				if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
					return true;
				}
			}
		} else if (connectivityManager != null) {
			NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
			if (networkInfos == null) {
				return false;
			}
			for (NetworkInfo networkInfo : networkInfos) {
				if (networkInfo.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @param packageName
	 * 可为空
	 * @param isCheckNetworkConnected
	 * 校验网络是否连接
	 */
	public static Intent buildMarketIntent(Context context, String packageName, boolean isCheckNetworkConnected) {
		// With the check requested and no connected network, the result is null, so callers must
		// test for it before starting the intent.
		if (isCheckNetworkConnected && !isNetworkConnected(context)) {
			return null;
		} else {
			// A null packageName targets the calling app's own store page.
			if (packageName == null) {
				packageName = context.getPackageName();
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// The first activity that can open the market URI and belongs to the store package is
			// set as the explicit component; if none matches, the implicit intent is returned and
			// the system chooses a handler.
			List<ResolveInfo> resloveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo resloveInfo : resloveInfoList) {
				if (TextUtils.equals(resloveInfo.activityInfo.applicationInfo.packageName, "com.android.vending")) {
					ActivityInfo activityInfo = resloveInfo.activityInfo;
					ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
					intent.setComponent(componentName);
					return intent;
				}
			}

			return intent;
		}
	}

	public static boolean isMarketInstalled(Context context) {
		// True only when a package context for the store package can be created, meaning that app
		// is installed.
		return getPackageContext(context, "com.android.vending") != null;
	}
	
	public static Intent getMarketIntent(Context context, String packageName) {
		return buildMarketIntent(context, packageName, true);
	}

	/**
	 * A null intent is ignored, and any exception from startActivity, such as no activity
	 * resolving it, is swallowed.
	 */
	public static void startIntentSafely(Context context, Intent intent) {
		if (intent != null) {
			try {
				context.startActivity(intent);
			} catch (Exception e) {

			}
		}
	}

	public static final boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
