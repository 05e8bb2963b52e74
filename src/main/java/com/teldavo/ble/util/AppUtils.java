package com.teldavo.ble.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * App-wide helpers: language, version, URL check and the "back twice to exit" key handling.
 */
public class AppUtils {

    // Two back presses closer together than this close the activity.
    private static final long EXIT_INTERVAL_MS = 2000;

    /**
     * Static, so it is shared by every activity that uses onKeyDownExit.
     */
    private static long lastBackPressTime = 0;

    // A bare domain or an http(s) address, e.g. "www.example.com" or "https://shop.example.com/a".
    private static final Pattern WEB_URL = Pattern.compile(
            "^(https?://)?([\\w-]+\\.)+[a-z]{2,}(:\\d+)?(/\\S*)?$", Pattern.CASE_INSENSITIVE);

    public static boolean isChineseLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Compares only the language code, so both zh-CN and zh-TW give true.
        return "zh".equals(locale.getLanguage());
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean webUrlStringFilter(String text) {
        return text != null && WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * Back key: the first press shows a hint, a second press within 2 s finishes the activity.
     * Returns true when the key was consumed.
     */
    public static boolean onKeyDownExit(int keyCode, KeyEvent event, Activity activity) {
        // Key-up events and other keys are left for the activity to handle.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > EXIT_INTERVAL_MS) {
            lastBackPressTime = now;
            Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show();
        } else {
            // Reset so a third press starts over with the hint.
            lastBackPressTime = 0;
            activity.finish();
        }
        return true;
    }
}
