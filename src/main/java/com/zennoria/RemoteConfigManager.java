/*
 * Checks remote servers for configuration on a timed basis and offers an update notification.
 * checkForUpdate starts one thread per known URL, up to ten, and each thread GETs a properties
 * text and hands it to parseConfig. That method is synchronized, so the first response that
 * completes setup wins. parseConfig records the URL prefix and mirror URLs, registers the device
 * once to obtain a server uuid, then posts device details to the config endpoint. applyConfig
 * saves the next interval and the check time and posts showUpdateNotice to the handler. Ids live
 * in a properties file on external storage and are mirrored in SharedPreferences.
 */
package com.zennoria;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.aoemo.emojicontact.fb.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新统一接口
 * 
 * */
public class RemoteConfigManager {	

	/**
	 * Set when no stored server uuid exists and cleared only after registerDevice succeeds; while
	 * set, checkForUpdate ignores the interval and parseConfig registers before fetching.
	 */
	private boolean needsRegister;
	/**
	 * Server-assigned id loaded at construction and replaced by the registration response.
	 */
	String uuid;
	/**
	 * Thread on which showUpdateNotice runs; when it is null, no notice is ever shown.
	 */
	Handler handler;
	
	/**
	 * Id of the last update notification shown; it is static so a later notice in the same process
	 * cancels it first.
	 */
	public static int notifyId = 0;

	public RemoteConfigManager(Context context, Handler uiThreadHandler) {
		this.uuid = loadStoredId(context, KEY_REMOTE_SERVICE_UUID);
		this.handler = uiThreadHandler;
		if (TextUtils.isEmpty(this.uuid)) {
			needsRegister = true;
		}
	}		

	final static String KEY_SERVER_INTERVAL = "next_interval";

	/**
	 * Measured in seconds, so this is one day (86400); checkForUpdate multiplies by 1000 to get
	 * milliseconds.
	 */
	final static int DEFAULT_SERVER_INTERVAL = 3600 * 24;
	final static String KEY_LAST_UPDATE_TIME = "KEY_LAST_UPD_TIME";
	final static String KEY_REMOTE_SERVICE_UUID = "SER_UUID";

	/**
	 * Returns 0 when the package info cannot be found.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns defaultValue when the key is missing, holds JSON null, or getInt throws.
	 */
	public static int readInt(JSONObject jsonObject, String key, int defaultValue) {
		int value = defaultValue;
		if (jsonObject.has(key) && !jsonObject.isNull(key)) {
			try {
				value = jsonObject.getInt(key);
			} catch (JSONException e) {
			}
		}
		return value;
	}

	public static String readString(JSONObject jsonObject, String key, String defaultValue) {
		String value = defaultValue;
		if (jsonObject.has(key) && !jsonObject.isNull(key)) {
			try {
				value = jsonObject.getString(key);
			} catch (JSONException e) {

			}
		}
		return value;
	}

	/**
	 * The server value wins, then the stored preference, then defValue, and the chosen value is
	 * written back. For example, a stored 7200 with no key in jobj returns and keeps 7200.
	 */
	static int loadIntSetting(Context context, JSONObject jobj, String key, int defValue) {
		int value = readInt(jobj, key, AndroidUtils.getIntPref(context, key, defValue));
		AndroidUtils.putIntPref(context, key, value);
		return value;
	}

	static String KEY_CELL_ID = "KEY_CELL_ID";

	/**
	 * Reuses a stored id when present. Otherwise it takes ANDROID_ID, swaps in a random UUID when
	 * that is empty or equal to the one listed constant, and persists the result through
	 * saveStoredId.
	 */
	public static String getDeviceId(Context context) {
		String value = loadStoredId(context, KEY_CELL_ID);
		if (TextUtils.isEmpty(value)) {
			value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(value) || TextUtils.equals(value, "9774d56d682e549c")) {
				value = UUID.randomUUID().toString();
			}
			saveStoredId(context, KEY_CELL_ID, value);
		}
		return value;
	}

	/**
	 * Looks up key in the "ids" properties file under <external storage>/<package>/ when storage
	 * is mounted, creating the directory and an empty file if absent. It falls back to the string
	 * preference, default "", only when storage is unmounted or reading throws. A null context
	 * returns null.
	 */
	static synchronized String loadStoredId(Context context, String key) {
		String value = null;
		FileInputStream fileInputStream = null;
		if (context != null) {
			if (AndroidUtils.isExternalStorageMounted()) {
				String path = AndroidUtils.getExternalStoragePath() + File.separator + context.getPackageName() + File.separator;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(path + File.separator + "ids");
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					fileInputStream = new FileInputStream(file);
					Properties pro = new Properties();
					pro.load(fileInputStream);
					value = pro.getProperty(key, null);
					// a readable file is authoritative, even when it lacks the key
					return value;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Runs after the early return above as well as after a caught exception, so
					// the stream is closed either way.
					if(fileInputStream!=null)
						try {
							fileInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}

			// Reached only when storage is not mounted or the file read failed.
			value = AndroidUtils.getStringPref(context, key, "");

		}
		return value;
	}

	/**
	 * Loads all existing properties, sets one key and stores them all back, so other ids survive.
	 * The preference copy is written in every case, keeping loadStoredId's fallback in step. Both
	 * static synchronized methods lock the class, so a read cannot interleave with this rewrite.
	 */
	private static synchronized void saveStoredId(Context context, String key, String value) {
		if (AndroidUtils.isExternalStorageMounted()) {
			String path = AndroidUtils.getExternalStoragePath() + File.separator + context.getPackageName() + File.separator;
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(path + File.separator + "ids");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				Properties pro = new Properties();
				FileInputStream fileInputStream = new FileInputStream(file);
				pro.load(fileInputStream);
				fileInputStream.close();
				// Opening the output stream truncates the file, so the load above has to finish
				// first.
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				pro.setProperty(key, value);
				pro.store(fileOutputStream, null);
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AndroidUtils.putStringPref(context, key, value);
	}

	/**
	 * The "update" field picks the target. A digits-only value is a version code: if it exceeds
	 * the installed one, the app's own package is offered. A value containing a dot is taken as a
	 * package name and offered only if it is not installed and not this app. For example, "42"
	 * with installed version 40 targets this package.
	 */
	private void showUpdateNotice(final Context context, JSONObject jobj) {

		String verStr = null;
		String upd = readString(jobj, "update", null);
		if (!TextUtils.isEmpty(upd)) {
			if (TextUtils.isDigitsOnly(upd)) {
				if (Integer.valueOf(upd).intValue() > getVersionCode(context)) {
					verStr = context.getPackageName();
				}
			} else if (upd.length() > 0 && upd.contains(".")) {
				if (AndroidUtils.getPackageContext(context, upd) == null && !TextUtils.equals(upd, context.getPackageName())) { 
					verStr = upd;
				}
			}
		}

		// No notice appears without the store app, since the yes action opens a market page.
		if (!TextUtils.isEmpty(verStr) && AndroidUtils.isMarketInstalled(context)) {
			final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the previous update notice so only one is visible.
			nm.cancel(notifyId);
			// Scales a random fraction by the current time truncated to int, so the id changes per
			// notice and may be zero or negative.
			int id = (int) (Math.random() * Long.valueOf(System.currentTimeMillis()).intValue());
			// Action 2 opens the market for verStr and action 1 only dismisses; both carry the id
			// so UpdateActionIntent can cancel this notification.
			final Intent okIntent = new Intent(context, UpdateActionIntent.class).putExtra("EXTRA_TYPE", 1).putExtra("EXTRA_ID", id).putExtra("EXTRA_ACTION", 2).putExtra("EXTRA_INFO", verStr);
			Intent closeIntent = new Intent(context, UpdateActionIntent.class).putExtra("EXTRA_TYPE", 1).putExtra("EXTRA_ID", id).putExtra("EXTRA_ACTION", 1);
			// Request codes id+1 to id+3 keep the three PendingIntents distinct even though two
			// wrap the same intent; FLAG_CANCEL_CURRENT replaces any earlier one with the same
			// code.
			PendingIntent ok = PendingIntent.getActivity(context, id + 1, okIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			PendingIntent contentIntent = PendingIntent.getActivity(context, id + 2, okIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			PendingIntent close = PendingIntent.getActivity(context, id + 3, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			Notification notification = (new NotificationCompat.Builder(context))
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.update_notify))
					.setTicker(context.getString(R.string.update_notify))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.update_notify)))
					.addAction(R.mipmap.notification_close, context.getString(R.string.update_notify_no), close)
					.addAction(R.mipmap.notification_ok, context.getString(R.string.update_notify_yes), ok)
					.setPriority(Notification.PRIORITY_HIGH)
					.setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).build();
			nm.notify(id, notification);
			notifyId = id;
		}

	}

	/**
	 * Posts the package, device id and any existing uuid to <url>/reg. A response carrying "uuid"
	 * is stored and clears needsRegister. A null response or any exception, such as a missing
	 * field, yields false.
	 */
	private boolean registerDevice(Context context, String url) {
		boolean success = false;
		try {
			String pkgName = context.getPackageName();

			JSONObject jobj = new JSONObject();
			jobj.put("pg", pkgName);
			jobj.put("type", "main");
			jobj.put("channel", pkgName);

			jobj.put("device_token", getDeviceId(context));

			if (!TextUtils.isEmpty(uuid)) {
				jobj.put("uuid", uuid);
			}

			String response = HttpPoster.post(url + "/reg", jobj.toString());
			if (response != null) {
				JSONObject returnJson = new JSONObject(response);
				uuid = returnJson.getString("uuid");
				saveStoredId(context, KEY_REMOTE_SERVICE_UUID, uuid);
				success = true;
			}
		} catch (Exception e) {

		}

		if (success) {
			needsRegister = false;
		}

		return success;
	}

	/**
	 * Posts version, SDK level, locale, resolution, manufacturer, model, network type and uuid to
	 * <url>/config and returns applyConfig's result; any exception gives false.
	 */
	private boolean fetchConfig(String url, Context context) {
		boolean success = false;
		try {
			if (context == null) {
				return false;
			}

			String pkgName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int verCode = packageInfo.versionCode;
			String verName = packageInfo.versionName;
			int sdkInt = android.os.Build.VERSION.SDK_INT;
			String lang = context.getResources().getConfiguration().locale.toString();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			// Puts the smaller side first so the string does not depend on orientation; 1920x1080
			// becomes "1080x1920".
			if (w > h) {
				int temp = h;
				h = w;
				w = temp;
			}
			String resolution = w + "x" + h;
			String devFac = android.os.Build.MANUFACTURER;
			String devModel = android.os.Build.MODEL;

			String network = getNetworkType(context);

			JSONObject jobj = new JSONObject();
			jobj.put("pg", pkgName);
			jobj.put("type", "main");

			jobj.put("ver_code", verCode);
			jobj.put("ver_name", verName);
			jobj.put("sdk_int", sdkInt);
			jobj.put("lang", lang);
			jobj.put("resolution", resolution);
			jobj.put("dev_fac", devFac);
			jobj.put("dev_model", devModel);
			jobj.put("network", network);

			if (!TextUtils.isEmpty(uuid)) {
				jobj.put("uuid", uuid);
			}

			String response = HttpPoster.post(url + "/config", jobj.toString());
			if (response != null) {
				success = applyConfig(context, response);
			}
		} catch (Exception e) {

		}
		return success;
	}

	/**
	 * Returns "wifi", the mobile network's extra info, or "unknown" for no active network, an
	 * empty extra info, or any other type.
	 */
	public static String getNetworkType(Context context) {
		String networkType = "unknown";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null) {
			if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "wifi";
			} else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = netinfo.getExtraInfo();
				if (TextUtils.isEmpty(networkType)) {
					networkType = "unknown";
				}
			}
		}
		return networkType;
	}

	/**
	 * Succeeds whenever the response parses as JSON, even with no known fields. The stamped update
	 * time makes checkForUpdate wait a full interval before the next run.
	 */
	private boolean applyConfig(final Context context, String response) {

		try {
			final JSONObject jobj = new JSONObject(response);
			// 刷新时间
			loadIntSetting(context, jobj, KEY_SERVER_INTERVAL, DEFAULT_SERVER_INTERVAL);
			// 更新

			if (handler != null) {
				// Hands the notice to the handler's thread, since this method runs on a fetch
				// thread.
				handler.post(new Runnable() {
					public void run() {
						showUpdateNotice(context, jobj);
					}
				});
			}

			AndroidUtils.putLongPref(context, KEY_LAST_UPDATE_TIME, System.currentTimeMillis());
			return true;
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * Base URL for /reg and /config, taken from the properties response and kept across calls;
	 * parseConfig stops while it is empty.
	 */
	String urlPrefix = "";
	/**
	 * One slot per mirror key urlcfg1 to urlcfg10; its length also bounds how many keys
	 * parseConfig stores.
	 */
	Thread[] updThreads = new Thread[10];
	/**
	 * Set once fetchConfig succeeds, after which parseConfig returns at once.
	 */
	boolean configed = false;

	/**
	 * Synchronized on the instance so responses from the parallel threads are handled one at a
	 * time.
	 */
	synchronized void parseConfig(String rspStr, Context context) {
		if (TextUtils.isEmpty(rspStr) || configed || context == null) {
			return;
		}

		Properties properties = new Properties();
		try {
			properties.load(new ByteArrayInputStream(rspStr.getBytes("UTF-8")));
			// A response without urlprefix keeps the prefix from an earlier call.
			String prefix = properties.getProperty("urlprefix", urlPrefix);
			if (!TextUtils.isEmpty(prefix)) {
				urlPrefix = prefix;
			}
			if (TextUtils.isEmpty(urlPrefix)) {
				return;
			}

			// Stores any urlcfgN entries so later checks use server-supplied mirrors instead of
			// defaultUrls.
			for (int i = 0; i < updThreads.length; i++) {
				String key = "urlcfg" + (i + 1);
				String value = properties.getProperty(key);
				if (!TextUtils.isEmpty(value)) {
					AndroidUtils.putStringPref(context, key, value);
				}
			}

			// Registration runs only while needsRegister is set. If it fails, config is not
			// fetched and configed stays false, so another thread's response can try again.
			if (!needsRegister || registerDevice(context, urlPrefix)) {
				configed = fetchConfig(urlPrefix, context);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After success, every other fetch thread is interrupted; any that still reach parseConfig
		// return because configed is true.
		if (configed) {
			for (Thread uThread : updThreads) {
				if (uThread != null && Thread.currentThread() != uThread) {
					uThread.interrupt();
				}
			}
		}

	}

	/**
	 * Fallbacks for slots urlcfg1 to urlcfg3 when no preference is stored for them.
	 */
	static String[] defaultUrls = 
	{ "https://config-mirror1.example/config.txt" 
	,"https://config-mirror2.example/config.txt"
	,"https://config-mirror3.example/config.txt" };

	/**
	 * Skips the run when registered and the last successful config is within the interval. For
	 * example, 86400 s becomes 86,400,000 ms, so a call 10 hours after the last update does
	 * nothing.
	 */
	public void checkForUpdate(final Context context) {
		boolean check = true;
		if (!needsRegister) {
			long interval = AndroidUtils.getIntPref(context, KEY_SERVER_INTERVAL, DEFAULT_SERVER_INTERVAL) * 1000;
			long lastUpd = AndroidUtils.getLongPref(context, KEY_LAST_UPDATE_TIME, 0);
			if (System.currentTimeMillis() - lastUpd < interval) {
				check = false;
			}
		}
		if (check) {
			for (int i = 0; i < updThreads.length; i++) {
				String defValue = null;
				if (i < defaultUrls.length) {
					defValue = defaultUrls[i];
				}
				// A stored urlcfgN overrides the default; slots 4 to 10 run only once the server
				// has supplied a URL.
				final String url = AndroidUtils.getStringPref(context, "urlcfg" + (i + 1), defValue);
				if (!TextUtils.isEmpty(url)) {
					// Each thread GETs its URL and feeds parseConfig; the threads are not joined,
					// so this method returns at once.
					updThreads[i] = new Thread() {
						public void run() {
							String rspStr = HttpPoster.get(url);
							parseConfig(rspStr, context);
						}
					};
					updThreads[i].start();
				}
			}
		}
	}
}
