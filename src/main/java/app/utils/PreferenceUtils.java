/*
 * Wrappers over the default SharedPreferences that tolerate a null context: each getter then
 * returns the caller's default and each setter does nothing. putInt2 writes asynchronously with
 * apply, while the long, string and boolean setters commit synchronously on the calling thread.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * preference工具类
 */
public class PreferenceUtils {
    public static Boolean getBoolean2(Context context, String key, Boolean defValue) {
        if (context == null)
            return defValue;
        else
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putInt2(Context context, String key, int value) {
        if (context == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply returns before the write reaches disk, unlike the commit used by the other
        // setters; a read right after still sees the new value in memory.
        prefs.edit().putInt(key, value).apply();
    }

    public static void putLong2(Context context, String key, long value) {
        if (context == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously; its success flag is not passed back to the caller.
        prefs.edit().putLong(key, value).commit();
    }

    public static void putString2(Context context, String key, String value) {
        if (context == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, value).commit();
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        if (context == null)
            return ;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Reading a key stored under another type throws ClassCastException from SharedPreferences
     * instead of returning the default.
     */
    public static int getInt2(Context context, String key, int defaultValue) {
        if (context == null)
            return defaultValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static long getLong2(Context context, String key, long defaultValue) {
        if (context == null)
            return defaultValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    public static String getString2(Context context, String key, String defaultValue) {
        if (context == null)
            return defaultValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }


}
