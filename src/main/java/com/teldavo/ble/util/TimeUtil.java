package com.teldavo.ble.util;

/**
 * Formats a millisecond timestamp with a SimpleDateFormat pattern.
 */
public class TimeUtil {

    /**
     * millis and pattern are passed to RxTimeTool unchanged.
     */
    public static String getFormatTime(long millis, String pattern) {
        return RxTimeTool.milliseconds2String(millis, pattern);
    }
}
