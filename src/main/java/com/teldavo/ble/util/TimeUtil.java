package com.teldavo.ble.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a millisecond timestamp with a SimpleDateFormat pattern.
 */
public class TimeUtil {

    public static String getFormatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
