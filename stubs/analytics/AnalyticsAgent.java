// Stand-in for the analytics SDK the app reports to: it starts no service and sends nothing,
// it writes each session and event to the log.
package analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each call only writes one line to the Android log under a single tag; startWithConfig also logs
 * the flag last set by setDebugMode, and logEvent passes straight to onEventWithLabel.
 */
public class AnalyticsAgent {
    private static final String TAG = "AnalyticsAgent";
    private static boolean debugMode;

    public static class AgentConfig {
        final String appKey;
        final String channel;

        public AgentConfig(Activity activity, String appKey, String channel) {
            this.appKey = appKey;
            this.channel = channel;
        }
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void startWithConfig(AgentConfig config) {
        Log.i(TAG, "start key=" + config.appKey + " channel=" + config.channel + " debug=" + debugMode);
    }

    public static void onSessionStart(Context context) {
        Log.i(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onSessionEnd(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEventWithLabel(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " label=" + label);
    }

    public static void logEvent(Context context, String eventId, String label) {
        onEventWithLabel(context, eventId, label);
    }

    public static void onEventWithMap(Context context, String eventId, Map map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }

    public static void onEventWithValue(Context context, String eventId, Map map, int value) {
        Log.i(TAG, "event " + eventId + " " + map + " value=" + value);
    }
}
