/*
 * Formats epoch milliseconds as local-time "yyyy-MM-dd HH:mm:ss" text, and returns an empty string
 * for negative input.
 */
package app.sharing;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    public static String formatDateTime(long dateTime) {
        if (dateTime < 0) return "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(dateTime));
    }
}
