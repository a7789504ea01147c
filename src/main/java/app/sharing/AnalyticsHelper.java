/*
 * Forwards session and event calls to the analytics agent through static wrappers. initAnalytics
 * turns debug mode off and configures the agent, using the app key from string resources and the
 * package name as the channel. The other methods only pass their arguments on.
 */
package app.sharing;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.aoemo.emojicontact.fb.R;

import java.util.HashMap;
import java.util.Map;

import analytics.AnalyticsAgent;

public class AnalyticsHelper {
    public static void initAnalytics(Activity activity) {
        AnalyticsAgent.setDebugMode(false);
        String appkey = activity.getResources().getString(R.string.UMENG_APPKEY);
        String channel = activity.getPackageName();
        AnalyticsAgent.startWithConfig(new AnalyticsAgent.AgentConfig(activity, appkey, channel));
    }

    public static void startSession(Context context) {
        AnalyticsAgent.onSessionStart(context);
    }

    public static void trackEvent(Context context, String eventId) {
        AnalyticsAgent.onEvent(context, eventId);
    }

    public static void trackEventWithLabel(Context context, String eventId, String label) {
        AnalyticsAgent.onEventWithLabel(context, eventId, label);
    }

    public static void trackEventWithMap(Context context, String eventId, HashMap map) {
        AnalyticsAgent.onEventWithMap(context, eventId, map);
    }

    public static void trackEventWithDeviceInfo(Context context, String eventId, int counter) {
        // Attaches the device manufacturer, model and OS release as event attributes, and passes
        // counter along with them.
        Map keyValues = new HashMap();
        keyValues.put("MANUFACTURER", Build.MANUFACTURER);
        keyValues.put("MODEL", Build.MODEL);
        // Concatenating with an empty string turns a null release into the text "null" instead of
        // a null map value.
        keyValues.put("RELEASE", "" + Build.VERSION.RELEASE);
        AnalyticsAgent.onEventWithValue(context, eventId, keyValues, counter);
    }

    public static void endSession(Context context) {
        AnalyticsAgent.onSessionEnd(context);
    }
}
