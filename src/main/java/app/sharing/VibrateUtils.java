/*
 * Vibrates the device once for the given number of milliseconds through the system Vibrator
 * service.
 */
package app.sharing;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibrateUtils {

    public static void vibrate(Activity context, long durationMillis) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(durationMillis);
    }

}
