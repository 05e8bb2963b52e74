package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.cloud.CloudServer;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.netty.channel.Channel;

/** Shared steps of the cloud job tests: the stand-in on 127.0.0.1, screens started, typed into and waited on. */
class CloudJobs {

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the cloud stand-in on a free port of 127.0.0.1 and points NettyClient at it. */
    static CloudServer startCloud() throws Exception {
        CloudServer cloud = new CloudServer().start(0);
        System.setProperty("cloud.host", "127.0.0.1");
        System.setProperty("cloud.port", String.valueOf(cloud.getPort()));
        return cloud;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Opens the screen the given screen started last. */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started by " + from, next != null && next.getComponent().getClassName().equals(type.getName()));
        return open(type, next);
    }

    /**
     * Destroys the screens a test opened, so that they leave EventBus, and drops the battery link. Then closes
     * the cloud link (no token left, so the app's reconnect sends nothing) and runs the main looper: a reply
     * that EventBus has queued for the main thread must not be dropped by Robolectric's looper reset, which
     * would leave EventBus's main-thread poster waiting for good.
     */
    static void closeAll() throws InterruptedException {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isDestroyed()) {
                started.get(i).pause().stop().destroy();
            }
        }
        started.clear();
        BluetoothUtil.getInstance().setBleDevice(null);
        BmsSimulator.reset();
        SPUtils.getInstance().remove("sp_key_user_token");
        Channel link = NettyClient.getChannel();
        if (link != null) {
            link.close();
            waitFor("the cloud link closed", () -> !link.isActive());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into an XXEditText field of the screen. */
    static void type(Activity screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId).findViewById(R.id.custom_edt_input)).setText(text);
    }

    static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
    }

    /** Runs the main looper (clock advancing) until the condition holds; fails after 10 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** J2's good path: logs in on the login screen and waits for the token. */
    static LoginActivity logIn(String account, String password) throws InterruptedException {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.edt_input_login, account);
        type(login, R.id.edt_input_pwd, password);
        click(login, R.id.btn_login_go);
        waitFor("the login reply", () -> !SPUtils.getInstance().getString("sp_key_user_token").isEmpty());
        return login;
    }

    /** The phone as the user has it: Bluetooth and location on, location allowed for the app. */
    static void phoneReady() {
        BmsSimulator.reset();
        BluetoothUtil.getInstance().setBleDevice(null);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** On the scan screen opened after login, connects the stand-in's default battery; returns the main screen. */
    static MainV2Activity connectBattery(LoginActivity login) throws InterruptedException {
        ScanBleDevicesActivity scan = openNext(login, ScanBleDevicesActivity.class);
        RecyclerView rows = scan.findViewById(R.id.listview_scan_ble);
        waitFor("the battery in the list", () -> rows.getChildCount() > 0);
        assertTrue(rows.getChildAt(0).findViewById(R.id.tv_item_scan_connect).performClick());
        waitFor("the main screen", () -> shadowOf(scan).peekNextStartedActivity() != null);
        return openNext(scan, MainV2Activity.class);
    }

    /** Logs in, connects the battery and goes to the My tab. */
    static MainV2Activity myTab(String account, String password) throws InterruptedException {
        MainV2Activity main = connectBattery(logIn(account, password));
        click(main, R.id.rbt_m_home_bottom5);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits for the two-button dialog with this text and clicks its right (confirm) button. */
    static void confirmDialog(String text) throws InterruptedException {
        waitFor("the dialog " + text, () -> dialog(text) != null);
        assertTrue(dialog(text).findViewById(R.id.tv_dialog_btn_right).performClick());
    }

    /** The two-button dialog on screen with this text, or null. */
    static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView content = d.findViewById(R.id.tv_dialog_content);
            if (d.isShowing() && content != null && content.getText().toString().equals(text)) {
                return d;
            }
        }
        return null;
    }
}
