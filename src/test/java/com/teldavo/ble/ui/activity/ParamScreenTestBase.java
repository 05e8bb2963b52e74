package com.teldavo.ble.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.cloud.CloudServer;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.sim.SimBattery;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.netty.channel.Channel;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Shared setup of the parameter-screen tests (J45-J50): the cloud stand-in on 127.0.0.1 with a logged-in user, and the
 * default simulated battery connected through BleManager + BluetoothUtil the way ScanBleDevicesActivity's connect
 * callback does it; then helpers to open a screen, tap, type and wait for the command chain.
 */
public abstract class ParamScreenTestBase {

    protected static final String ACCOUNT = "owner@example.com";
    protected static CloudServer cloud;
    protected SimBattery battery;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudServer().start(0);
        cloud.addUser(ACCOUNT, "secret");
        System.setProperty("cloud.host", "127.0.0.1");
        System.setProperty("cloud.port", String.valueOf(cloud.getPort()));
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.stop();
    }


    @Before
    public void connectBattery() throws Exception {
        BmsSimulator.reset();
        battery = BmsSimulator.getDefaultBattery();
        SPUtils.getInstance().put("sp_key_user_token", login());
        Channel channel = NettyClient.getChannel();
        if (channel == null || !channel.isActive()
                || ((InetSocketAddress) channel.remoteAddress()).getPort() != cloud.getPort()) {
            NettyClient.getInstance().connect(); // the app's cloud link, as after login
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.getInstance().init(RuntimeEnvironment.getApplication());
        BluetoothUtil.getInstance().setBleDevice(null);
        BleManager.getInstance().connect(battery.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // as ScanBleDevicesActivity's bleGattCallback does
                BluetoothUtil.getInstance().setBleDevice(bleDevice);
                BluetoothUtil.isCanAutoConnect = false;
                SPUtils.getInstance().put("BluetoothName", bleDevice.getName());
                SPUtils.getInstance().put("BluetoothMac", bleDevice.getMac());
                BluetoothUtil.getInstance().openNotify(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BluetoothUtil.getInstance().isBleConnected();
            }
        });
    }

    /** Logs in on the cloud stand-in as the app's login screen does (command 102) and returns the token. */
    private static String login() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", cloud.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("{\"command\":102,\"txnNo\":\"1\",\"data\":{\"email\":\"" + ACCOUNT + "\",\"password\":\"secret\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            JsonReader reader = new JsonReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            reader.setLenient(true);
            JsonObject reply = JsonParser.parseReader(reader).getAsJsonObject();
            return reply.getAsJsonObject("data").get("token").getAsString();
        }
    }

    /** Opens a parameter screen as ParamsFragment does (title extra) and waits until its reads are answered and shown. */
    protected <T extends Activity> T open(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra(Constant_xx.KEY_Activity_Title, type.getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // the reads go out at the end of onCreate: their replies are taken before the (slow) first layout
        settle();
        T activity = controller.start().postCreate(null).resume().visible().get();
        settle();
        return activity;
    }

    /** Waits until every queued command is answered and its reply has reached the screen. */
    protected static void settle() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BluetoothUtil.getInstance().cmdQueue.isEmpty();
            }
        });
        try {
            // the replies are handed on one by one on this executor: once this runs, all have been
            BluetoothUtil.getInstance().responseExecutor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lets the command thread work until the condition holds (at most 10 s). */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Waits until this text is the latest toast. */
    protected static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits until the battery holds this register value. */
    protected void waitForRegister(final int address, final int value) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return battery.getRegister(address) == value;
            }
        });
    }

    /** Waits until the cloud stand-in holds this value under the section's key (null: the section itself) for the battery. */
    protected void waitForUpload(final String section, final String key, final String value) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JsonElement uploaded = cloud.getUploaded(battery.getMac(), section);
                return uploaded != null
                        && value.equals((key == null ? uploaded : uploaded.getAsJsonObject().get(key)).getAsString());
            }
        });
    }

    /** A finger tap: down and up on the view, then the posted click runs. */
    protected static void tap(View view) {
        ShadowToast.reset();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the bottom sheet of this row and picks the entry with this name. */
    protected static void pickFromSheet(Activity activity, int rowId, String name) {
        ShadowToast.reset();
        activity.findViewById(rowId).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // lays the list out
        RecyclerView list = sheet.findViewById(R.id.rv_dialog_bottom);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox item = list.getChildAt(i).findViewById(R.id.item_check_bottom);
            if (item.getText().toString().equals(name)) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Types the text into the field and clicks the Set button. */
    protected static void enter(Activity activity, int editId, String text, int setId) {
        ShadowToast.reset();
        ((EditText) activity.findViewById(editId)).setText(text);
        activity.findViewById(setId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
