package com.teldavo.ble.ui.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.sim.SimBattery;
import com.teldavo.ble.ui.activity.MainV2Activity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared steps of the main-screen tab tests: the stand-in battery connected as the scan screen connects it
 * (BleManager.connect, then BluetoothUtil.setBleDevice, the saved name and MAC, openNotify), MainV2Activity
 * started, and bounded waits that run the main looper while the command thread and the replies work.
 */
public class MainScreen {

    /** Fresh battery stand-in and an empty command queue; Bluetooth on. */
    public static SimBattery reset() {
        BmsSimulator.reset();
        BluetoothUtil.getInstance().setBleDevice(null);
        BluetoothUtil.getInstance().setBaseInfoCMDEntity(null);
        BluetoothUtil.getInstance().setVoltageCMDEntity(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return BmsSimulator.getDefaultBattery();
    }

    /** Connects the default battery the way ScanBleDevicesActivity's connect callback does. */
    public static void connect() {
        final boolean[] done = {false};
        BleManager.getInstance().connect(BmsSimulator.DEFAULT_MAC, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                BluetoothUtil.getInstance().setBleDevice(bleDevice);
                SPUtils.getInstance().put("BluetoothName", bleDevice.getName());
                SPUtils.getInstance().put("BluetoothMac", bleDevice.getMac());
                BluetoothUtil.getInstance().openNotify(bleDevice);
                done[0] = true;
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        waitFor("the battery connects", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** The main screen last started. */
    public static ActivityController<MainV2Activity> controller;

    public static MainV2Activity start() {
        controller = Robolectric.buildActivity(MainV2Activity.class).setup();
        idle(100);
        return controller.get();
    }

    /** Runs the main looper (and real time, for the command thread) until the condition holds, at most 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting until " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the view shows this text. */
    public static void waitForText(final View root, final int id, final String text) {
        waitFor("view " + root.getResources().getResourceEntryName(id) + " shows " + text + " (shows "
                + ((TextView) root.findViewById(id)).getText() + ")", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(root, id));
            }
        });
    }

    /** Runs the main looper for this many ms of real and looper time. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tab fragment of this type as the main screen hosts it. */
    public static <T extends Fragment> T tab(MainV2Activity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the main screen");
    }
}
