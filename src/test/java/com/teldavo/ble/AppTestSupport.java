package com.teldavo.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.teldavo.ble.cloud.CloudServer;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.sim.SimBattery;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.ui.activity.LoginActivity;
import com.teldavo.ble.ui.activity.MainV2Activity;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.netty.channel.Channel;

/**
 * Shared set-up of the app tests: each test starts from the state a fresh app process has, whatever ran before it
 * in the JVM; the cloud stand-in on 127.0.0.1, the log-in through LoginActivity, the battery stand-in connected as
 * ScanBleDevicesActivity's connect callback connects it, screens opened (and closed after the test), and bounded
 * waits that run the main looper while the command, reply and cloud threads work.
 */
public abstract class AppTestSupport {

    public static final String ACCOUNT = "owner@example.com";
    public static final String PASSWORD = "secret1";
    protected static CloudServer cloud;
    /**
     * This is static so the static helpers can register screens; it is emptied after every test.
     */
    protected static final List<ActivityController<?>> opened = new ArrayList<>();
    protected SimBattery battery;

    /**
     * A new default EventBus: when a test ends with a main-thread delivery queued, Robolectric drops the message but
     * the old bus's main-thread poster stays busy and never delivers again. No battery in BluetoothUtil (a static
     * field): left set, the next connect would count as done at once and stale waiting commands swallow new ones.
     */
    @Before
    public void resetApp() {
        // With the field nulled, the next EventBus.getDefault() builds a fresh bus; subscribers
        // registered on the old bus are not carried over.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        BluetoothUtil.getInstance().setBleDevice(null);
        BluetoothUtil.getInstance().setBaseInfoCMDEntity(null);
        BluetoothUtil.getInstance().setVoltageCMDEntity(null);
        // Auto-connect is allowed again as in a fresh process; connect() sets it to false.
        BluetoothUtil.isCanAutoConnect = true;
        BmsSimulator.reset();
        battery = BmsSimulator.getDefaultBattery();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Closes the screens the test opened, drops the battery, then the cloud link (no token left for the reconnect). */
    @After
    public void closeAll() {
        // Screens close in the reverse order they were opened, so one started from another closes
        // before its opener.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        opened.clear();
        BluetoothUtil.getInstance().setBleDevice(null);
        BmsSimulator.reset();
        // This runs before the link is closed, so the reconnect that follows finds no token.
        SPUtils.getInstance().remove("sp_key_user_token");
        Channel link = NettyClient.getChannel();
        if (link != null) {
            link.close();
            // Waiting here keeps the old channel from still counting as active when the next test
            // starts.
            waitFor("the cloud link closed", () -> !link.isActive());
        }
    }

    /** Starts the cloud stand-in on a free port of 127.0.0.1 and points the app at it. */
    public static CloudServer startCloud() throws Exception {
        // Port 0 lets the system choose a free port; getPort() reports the one chosen.
        cloud = new CloudServer().start(0);
        // This is set after start() so that the real port is known.
        System.setProperty("cloud.host", "127.0.0.1");
        System.setProperty("cloud.port", String.valueOf(cloud.getPort()));
        return cloud;
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        // The null check lets a class whose cloud never started still pass here; clearing the
        // field lets the next class start its own.
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
    }

    /** Starts a screen as Android does (create, start, resume, visible); it is closed after the test. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The controller is tracked before setup(), so the screen is closed after the test even if
        // setup throws.
        return track(Robolectric.buildActivity(screen, intent)).setup().get();
    }

    /** Has the screen closed after the test. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        opened.add(controller);
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T screen) {
        // The match is by identity; a screen not opened through open or track fails the test.
        for (ActivityController<?> c : opened) {
            if (c.get() == screen) {
                return (ActivityController<T>) c;
            }
        }
        throw new AssertionError(screen + " was not opened here");
    }

    /** Opens the main screen and lets its first reads go out. */
    public static MainV2Activity openMain() {
        MainV2Activity main = open(MainV2Activity.class, null);
        // 100 ms means ten 10 ms steps of looper time and real time.
        runFor(100);
        return main;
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

    /** Logs in on the login screen as the user does and waits for the token; the screen stays open. */
    public static LoginActivity logIn(String account, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.edt_input_login, account);
        type(login, R.id.edt_input_pwd, password);
        login.findViewById(R.id.btn_login_go).performClick();
        // This waits on the stored token, not on the next screen; a refused log-in fails here
        // after 20 s.
        waitFor("the login reply", () -> !SPUtils.getInstance().getString("sp_key_user_token").isEmpty());
        return login;
    }

    /** Types into an XXEditText field of the screen. */
    public static void type(Activity screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId).findViewById(R.id.custom_edt_input)).setText(text);
    }

    /** Connects the default battery as ScanBleDevicesActivity's connect callback does; notify: with its notifications on. */
    public static BleDevice connect(final boolean notify) {
        // An array, so the anonymous callback can set the result while the local itself stays
        // final.
        final BleDevice[] connected = {null};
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
                // Matches the scan screen's callback: a chosen device switches auto-connect off.
                BluetoothUtil.isCanAutoConnect = false;
                SPUtils.getInstance().put("BluetoothName", bleDevice.getName());
                SPUtils.getInstance().put("BluetoothMac", bleDevice.getMac());
                if (notify) {
                    BluetoothUtil.getInstance().openNotify(bleDevice);
                }
                connected[0] = bleDevice;
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        // The callback may arrive through the main looper, which only runs while waiting here.
        waitFor("the battery connects", () -> connected[0] != null);
        return connected[0];
    }

    /** Runs the main looper (and real time, for the app's threads) until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time, independent of how far the looper clock has moved.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                // This is checked only after a false result, so a condition that is already true
                // passes whatever the time.
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                runFor(10);
            }
        } catch (Exception e) {
            // Only Exceptions from the condition are wrapped; the AssertionError from the timeout
            // is an Error and passes through unchanged.
            throw new AssertionError(e);
        }
        // Runs what the condition's change posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) {
        waitFor("the condition", condition);
    }

    /** Waits until the view shows this text. */
    public static void waitForText(final View root, final int id, final String text) {
        // The resource entry name is used only in the failure message.
        waitFor("view " + root.getResources().getResourceEntryName(id) + " shows " + text, () -> text.equals(text(root, id)));
    }

    /** Runs the main looper for this many ms of looper and real time, in 10 ms steps. */
    public static void runFor(long ms) {
        // The time is rounded up to whole 10 ms steps: runFor(15) runs 20 ms, and runFor(0) runs
        // nothing.
        for (long t = 0; t < ms; t += 10) {
            // The paused looper's clock moves only through idleFor; the sleep below gives the real
            // threads the same time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
