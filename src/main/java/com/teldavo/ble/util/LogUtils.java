/*
 * Forwards verbose, debug and info messages to android.util.Log only while a static flag is set.
 */
package com.teldavo.ble.util;

import android.util.Log;

/**
 * Log output that the app's debug setting turns on and off.
 */
public class LogUtils {

    /**
     * Starts true, so messages are logged until setDebug(false) is called; one flag serves the
     * whole process.
     */
    private static boolean debug = true;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void v(String tag, String msg) {
        if (debug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }
}
