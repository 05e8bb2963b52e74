package com.teldavo.ble.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration formatting.
 */
public class RxTimeTool {

    // Digits only (e.g. 202405311742): callers parse the result with Long.parseLong.
    public static final String formatDate_HHMM = "yyyyMMddHHmm";
    // Chart axis label, e.g. 17:42.
    public static final String formatDateTime_HHMM = "HH:mm";

    public static String milliseconds2String(long millis, String pattern) {
        // Uses the device's time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * Formats a duration as "H:mm:ss" (hours not capped at 24). With showHour false the hours
     * part is left out while it is 0, giving "mm:ss".
     */
    public static String generateTime(long millis, boolean showHour) {
        // Negative durations count as 0, and milliseconds are dropped. Example: 3 725 000 ms is
        // 3725 s, which gives "01:02:05"; 59 999 ms gives "00:59".
        long totalSeconds = Math.max(0, millis) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (showHour || hours > 0) {
            // Hours use at least two digits; 100 hours gives "100:00:00".
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
