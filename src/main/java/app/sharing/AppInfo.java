/*
 * Static helpers that read this app's package data and the device's ANDROID_ID, map known sharing
 * package names to bundled icon mipmaps, and compose a feedback email. sendFeedbackEmail calls
 * getVersionName for the subject and getAndroidId for the body, then hands a mailto intent to the
 * system.
 */
package app.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.aoemo.emojicontact.fb.R;

public class AppInfo {

	private static String cachedUserId = null;
	
	public static String getAndroidId(Context context) {
		// Read through Settings.System; sendFeedbackEmail appends whatever this returns as the
		// user ID line.
		return Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
	}

	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup throws, so callers get 0 rather than an exception.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Returns 0 for a null, empty or unmatched name, so callers must check before using the result
	 * as a resource id. Most branches compare whole names ignoring case, but the Snapchat and
	 * Instagram branches use case-sensitive contains, so a name such as
	 * "com.instagram.android.share" also matches.
	 */
	public static int getAppIconRes(String packageName)
	{
		int iconRes = 0;
		if (!TextUtils.isEmpty(packageName)) {
			if (packageName.equalsIgnoreCase("com.facebook.auth.login")) {
				iconRes = R.mipmap.app_facebook;
			} else if (packageName.equalsIgnoreCase("com.twitter.android.auth.login")) {
				iconRes = R.mipmap.app_twitter;
			} else if (packageName.contains("com.snapchat.android")) {
				iconRes = R.mipmap.app_snapchat;
			} else if (packageName.equalsIgnoreCase("jp.naver.line.android")) {
				iconRes = R.mipmap.app_line;
			} else if (packageName.contains("com.instagram.android")) {
				iconRes = R.mipmap.app_instagram;
			} else if (packageName.equalsIgnoreCase("com.whatsapp")) {
				iconRes = R.mipmap.app_whatsapp;
			}
			else if (packageName.equalsIgnoreCase("com.facebook.messenger")) {
				iconRes = R.mipmap.app_messenger;
			}
		}
		return iconRes;
	}

	public static void sendFeedbackEmail(Activity activity) {
		String versionName = "";
		versionName = AppInfo.getVersionName(activity);

		// ACTION_SENDTO with a mailto: URI limits handlers to email apps; the address comes from a
		// string resource.
		Intent fdbIntent = new Intent(Intent.ACTION_SENDTO);
		fdbIntent.setData(Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
		// The version name is appended straight to the subject text with no separator.
		fdbIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject) + versionName);
		String mailBody = activity.getString(R.string.feedback_text) + "\n\n";

		mailBody += "Model: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		mailBody += "\nAndroid: " + android.os.Build.VERSION.RELEASE;

		mailBody += "\nUser ID: " + getAndroidId(activity);


		mailBody += "\n\n";

		fdbIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

		// startActivity throws when no app handles the intent; the exception is swallowed, so the
		// call then does nothing.
		try {
			activity.startActivity(fdbIntent);
		} catch (Exception e) {
		}
		
		return;
	}

	public static String getVersionName(Context context)
	{
		// Used only if the lookup throws; otherwise the package's own versionName replaces it,
		// even if that is null.
		String versionName = "1.0.0";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

}
