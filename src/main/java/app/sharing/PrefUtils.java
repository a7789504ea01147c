/*
 * Wrappers over the default SharedPreferences that accept a null context: getters then return the
 * caller's default and setters do nothing. The int setter writes asynchronously with apply(),
 * while the long, string and boolean setters use commit(), which blocks until the write finishes.
 */
package app.sharing;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {
    /**
     * def is unboxed when passed to getBoolean, so it must not be null whenever context is
     * non-null.
     */
    public static Boolean getBooleanPref(Context context, String key, Boolean def) {
        if (context == null) {
            return def;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static void setIntPref(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setLongPref(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        // commit() runs the disk write on the calling thread, and its success flag is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
    }

    public static void setStringPref(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntPref(Context context, String key, int def) {
        if (context == null) {
            return def;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    public static long getLongPref(Context context, String key, long def) {
        if (context == null) {
            return def;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
    }

    /**
     * Same null rule as the other getters, with the check written the other way round.
     */
    public static String getStringPref(Context context, String key, String def) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
        }
        return def;
    }

}
