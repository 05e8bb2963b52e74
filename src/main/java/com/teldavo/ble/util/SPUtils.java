package com.teldavo.ble.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide SharedPreferences: login data (token, user name, phone, email), the device permission
 * flag and the last connected Bluetooth device. Initialised from XXApplication.
 */
public class SPUtils {

    private static final String SP_NAME = "teldavo_sp";

    private static SPUtils INSTANCE;

    private final SharedPreferences sp;

    private SPUtils(Context context) {
        // The application context is kept so that this singleton does not hold on to an Activity.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Binds the preferences to this application; called again by a new Application instance.
     */
    public static synchronized void init(Context context) {
        // This replaces any earlier instance, unlike getInstance(Context), which keeps the first
        // one.
        INSTANCE = new SPUtils(context);
    }

    /**
     * Needs init(Context) first, which XXApplication does at start-up.
     */
    public static SPUtils getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("SPUtils.init(Context) has not been called");
        }
        return INSTANCE;
    }

    /**
     * The instance is created on first use only; the context of any later call is ignored.
     */
    public static synchronized SPUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SPUtils(context);
        }
        return INSTANCE;
    }

    public void put(String key, String value) {
        // apply() writes to disk in the background, but reads through sp in this process see the
        // new value at once.
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns "" for a key that is not stored.
     */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
