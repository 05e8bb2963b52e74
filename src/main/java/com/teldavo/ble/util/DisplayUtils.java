package com.teldavo.ble.util;

import android.content.Context;

/**
 * dp to pixel conversion for view padding.
 */
public class DisplayUtils {

    public static int dip2px(Context context, float dpValue) {
        // Same rounding as DimenUtils.dip2px.
        return DimenUtils.dip2px(context, dpValue);
    }
}
