package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the cloud tests: the phone ready, the scan screen after login, screens started and dialogs. */
abstract class CloudTestBase extends AppTestSupport {

    /** The phone as the user has it: location on and allowed for the app. */
    @Before
    public void phoneReady() {
        // On Android, BLE scan results need the location permission and location turned on, so
        // both are set for every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the screen the given screen started last. */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent, so each started screen can be opened only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class check catches a wrong screen being started, not only a missing one.
        assertTrue("no screen started by " + from, next != null && next.getComponent().getClassName().equals(type.getName()));
        return open(type, next);
    }

    static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
    }

    /** On the scan screen opened after login, connects the stand-in's default battery; returns the main screen. */
    static MainV2Activity connectBattery(LoginActivity login) {
        ScanBleDevicesActivity scan = openNext(login, ScanBleDevicesActivity.class);
        RecyclerView rows = scan.findViewById(R.id.listview_scan_ble);
        // Rows appear as the scan reports the battery.
        waitFor("the battery in the list", () -> rows.getChildCount() > 0);
        // performClick returns false when the view has no click listener, so a row that cannot
        // connect fails here.
        assertTrue(rows.getChildAt(0).findViewById(R.id.tv_item_scan_connect).performClick());
        // Uses peek so that openNext can still take the intent.
        waitFor("the main screen", () -> shadowOf(scan).peekNextStartedActivity() != null);
        return openNext(scan, MainV2Activity.class);
    }

    /** Logs in, connects the battery and goes to the My tab. */
    static MainV2Activity myTab(String account, String password) {
        MainV2Activity main = connectBattery(logIn(account, password));
        click(main, R.id.rbt_m_home_bottom5);
        // Runs the tab switch posted to the main looper before the caller looks at the tab.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits for the two-button dialog with this text and clicks its right (confirm) button. */
    static void confirmDialog(String text) {
        waitFor("the dialog " + text, () -> dialog(text) != null);
        // performClick returns false when the button has no listener.
        assertTrue(dialog(text).findViewById(R.id.tv_dialog_btn_right).performClick());
    }

    /** The two-button dialog on screen with this text, or null. */
    static Dialog dialog(String text) {
        // getShownDialogs also keeps dismissed dialogs, so isShowing is checked.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Null for dialogs built from another layout.
            TextView content = d.findViewById(R.id.tv_dialog_content);
            if (d.isShowing() && content != null && content.getText().toString().equals(text)) {
                return d;
            }
        }
        return null;
    }
}
