package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.teldavo.ble.R;
import com.teldavo.ble.cloud.CloudServer;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.sim.SimBattery;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.XXEditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared setup of the parameter-screen tests: the cloud stand-in on 127.0.0.1 with an account that owns the
 * default simulated battery, a log-in through LoginActivity, a connect through BleManager and BluetoothUtil as
 * ScanBleDevicesActivity's connect callback does it, the main screen (whose Now tab reads the base info) and
 * its Params tab with the permission granted. Screens are then opened from the Params list.
 */
public abstract class ParamsScreenTestBase {

    protected static final String ACCOUNT = "owner@example.com";
    protected static final String PASSWORD = "secret1";
    protected static CloudServer cloud;

    protected SimBattery battery;
    protected MainV2Activity main;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudServer().start(0);
        System.setProperty("cloud.host", "127.0.0.1");
        System.setProperty("cloud.port", String.valueOf(cloud.getPort()));
        cloud.addUser(ACCOUNT, PASSWORD);
        cloud.bind(BmsSimulator.DEFAULT_MAC, ACCOUNT);
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.stop();
    }

    @Before
    public void logInAndConnect() {
        BmsSimulator.reset();
        battery = BmsSimulator.getDefaultBattery();
        BluetoothUtil.getInstance().setBaseInfoCMDEntity(null);
        BluetoothUtil.getInstance().setBleDevice(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        LoginActivity login = open(LoginActivity.class, null);
        ((XXEditText) login.findViewById(R.id.edt_input_login)).setEditTextInput(ACCOUNT);
        ((XXEditText) login.findViewById(R.id.edt_input_pwd)).setEditTextInput(PASSWORD);
        login.findViewById(R.id.btn_login_go).performClick();
        waitFor(() -> !TextUtils.isEmpty(SPUtils.getInstance().getString("sp_key_user_token")));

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
                BluetoothUtil.isCanAutoConnect = false;
                SPUtils.getInstance().put("BluetoothName", bleDevice.getName());
                SPUtils.getInstance().put("BluetoothMac", bleDevice.getMac());
                BluetoothUtil.getInstance().openNotify(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        waitFor(() -> BluetoothUtil.getInstance().isBleConnected());
        main = open(MainV2Activity.class, null);
        waitFor(() -> BluetoothUtil.getInstance().getBaseInfoCMDEntity() != null);
        main.findViewById(R.id.rbt_m_home_bottom4).performClick();
        waitFor(() -> paramsList().getAdapter().getItemCount() == 10);
    }

    @After
    public void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        BluetoothUtil.getInstance().setBleDevice(null);
        BmsSimulator.reset();
    }

    private RecyclerView paramsList() {
        return (RecyclerView) main.findViewById(R.id.params_list);
    }

    /** Taps the Params list entry with this id as the user does and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openFromParams(int id, Class<T> screen) throws Exception {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what the log-in and the main screen started
        }
        waitFor(() -> paramsList().findViewHolderForAdapterPosition(id) != null);
        paramsList().findViewHolderForAdapterPosition(id).itemView.findViewById(R.id.relat_item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Starts a screen the way Android does (create, start, resume, visible). */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** Closes the screen and opens it again from the Params list. */
    protected <T extends Activity> T reopen(int id, Class<T> screen) throws Exception {
        ActivityController<? extends Activity> last = opened.remove(opened.size() - 1);
        last.pause().stop().destroy();
        return openFromParams(id, screen);
    }

    /** Types into an edit field, taps its Set view and waits for the toast (a result or a refusal). */
    protected String set(Activity screen, int editId, String text, int setId) {
        ShadowToast.reset();
        ((EditText) screen.findViewById(editId)).setText(text);
        screen.findViewById(setId).performClick();
        return waitToast();
    }

    protected String waitToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Runs the main looper and lets the command, reply and cloud threads work until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
