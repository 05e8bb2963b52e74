package com.teldavo.ble.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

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
import java.util.concurrent.TimeUnit;

/**
 * Shared setup of the parameter-screen tests: the cloud stand-in on 127.0.0.1 with a logged-in user, and the
 * default simulated battery connected through BleManager + BluetoothUtil the way ScanBleDevicesActivity's connect
 * callback does it; then helpers to open a screen, tap, type and wait for the command chain.
 */
public abstract class ParamScreenTestBase extends AppTestSupport {

    @BeforeClass
    public static void cloudWithUser() throws Exception {
        startCloud().addUser(ACCOUNT, PASSWORD);
    }

    @Before
    public void connectBattery() throws Exception {
        // A fresh token for every test, stored before the cloud link below is opened or reused.
        SPUtils.getInstance().put("sp_key_user_token", login());
        Channel channel = NettyClient.getChannel();
        if (channel == null || !channel.isActive()
                || ((InetSocketAddress) channel.remoteAddress()).getPort() != cloud.getPort()) {
            NettyClient.getInstance().connect(); // the app's cloud link, as after login
        }
        connect(true);
    }

    /** Logs in on the cloud stand-in as the app's login screen does (command 102) and returns the token. */
    private static String login() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", cloud.getPort())) {
            OutputStream out = socket.getOutputStream();
            // One JSON object with no delimiter after it; the reply is read back the same way.
            out.write(("{\"command\":102,\"txnNo\":\"1\",\"data\":{\"email\":\"" + ACCOUNT + "\",\"password\":\"" + PASSWORD + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            JsonReader reader = new JsonReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Parses one JSON value from the still-open socket instead of reading to the end; the
            // try block closes the socket afterwards.
            reader.setLenient(true);
            JsonObject reply = JsonParser.parseReader(reader).getAsJsonObject();
            // A reply without a data object or a token throws here and fails the setup.
            return reply.getAsJsonObject("data").get("token").getAsString();
        }
    }

    /** Opens a parameter screen as ParamsFragment does (title extra) and waits until its reads are answered and shown. */
    protected <T extends Activity> T open(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra(Constant_xx.KEY_Activity_Title, type.getSimpleName());
        ActivityController<T> controller = track(Robolectric.buildActivity(type, intent)).create();
        // the reads go out at the end of onCreate: their replies are taken before the (slow) first layout
        settle();
        T activity = controller.start().postCreate(null).resume().visible().get();
        // Waits for any command queued while the screen started and resumed, and shows the replies
        // of both rounds.
        settle();
        return activity;
    }

    /** Waits until every queued command is answered and its reply has reached the screen. */
    protected static void settle() {
        // The queue has to be empty first; only then have all replies been handed to the executor.
        waitFor(() -> BluetoothUtil.getInstance().cmdQueue.isEmpty());
        try {
            // the replies are handed on one by one on this executor: once this runs, all have been
            BluetoothUtil.getInstance().responseExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A reply not handed on within 5 s fails the test instead of hanging it.
            throw new AssertionError(e);
        }
        // Runs what the replies posted to the main thread, so the views show the values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until this text is the latest toast. */
    protected static void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the battery holds this register value. */
    protected void waitForRegister(final int address, final int value) {
        waitFor(() -> battery.getRegister(address) == value);
    }

    /** Waits until the cloud stand-in holds this value under the section's key (null: the section itself) for the battery. */
    protected void waitForUpload(final String section, final String key, final String value) {
        waitFor(() -> {
            JsonElement uploaded = cloud.getUploaded(battery.getMac(), section);
            // With a null key the whole section is compared as a string, which only works for a
            // section stored as a primitive; a missing key throws.
            return uploaded != null && value.equals((key == null ? uploaded : uploaded.getAsJsonObject().get(key)).getAsString());
        });
    }

    /** A finger tap: down and up on the view, then the posted click runs. */
    protected static void tap(View view) {
        // Cleared so a later waitForToast only sees a toast caused by this tap.
        ShadowToast.reset();
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, so they form one gesture; the up comes 50 ms later.
        // Position 1,1 lies inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The up event posts the click instead of running it; idling the main looper runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the bottom sheet of this row and picks the entry with this name. */
    protected static void pickFromSheet(Activity activity, int rowId, String name) {
        ShadowToast.reset();
        activity.findViewById(rowId).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // lays the list out
        RecyclerView list = sheet.findViewById(R.id.rv_dialog_bottom);
        // Only children that are laid out are searched, so an entry below the visible rows is not
        // found.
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

    /** A row of the screen's list of points (resistances, cell voltages). */
    protected static View row(Activity screen, int index) {
        // getChildAt counts laid-out children, which match adapter positions only while the list
        // is not scrolled.
        return ((RecyclerView) screen.findViewById(R.id.rv_resistance)).getChildAt(index);
    }

    /**
     * The value label of the index-th row; index counts as in row.
     */
    protected static String shown(Activity screen, int index) {
        return text(row(screen, index), R.id.tv_dz_params);
    }

    /** Types the text into the row's field and clicks its Set button. */
    protected static void setRow(Activity screen, int index, String text) {
        ShadowToast.reset();
        ((EditText) row(screen, index).findViewById(R.id.edt_dz_params)).setText(text);
        row(screen, index).findViewById(R.id.btn_dz_params).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
