package com.teldavo.ble.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage root for the app's own files.
 */
public class SdcardUtil {

    /**
     * The app's folder on external storage when it is mounted, otherwise its internal files
     * folder; null when neither is available.
     */
    public static String getAppPath(Context context) {
        if (context == null) {
            return null;
        }
        File dir = null;
        // getExternalFilesDir can still return null while storage is mounted, so the fallback
        // below covers that case too.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir == null ? null : dir.getAbsolutePath();
    }
}
