package com.teldavo.ble.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system settings page of this app so the user can grant a refused permission.
 */
public class PermissionHelper {

    // Same request code BaseFragment uses for the return from the app's settings screen.
    private static final int REQUEST_CODE_SETTING = 1050;

    public static void goToSettingPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The settings screen reports nothing back, so the permission must be checked again when
        // control returns.
        activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
    }
}
