/*
 * Drives the battery scan screen against two simulated batteries: the default one and a second one
 * added before each test. Tests check the listed rows with name, MAC, signal text and button, pull
 * to refresh, Bluetooth switched off, search by name, MAC or service UUID, and search by a QR code
 * fed to the scanner screen as a camera frame. Others cover connect and disconnect from a row,
 * refusal of a second link, a lost link, ticking a battery to store it in the device table,
 * automatic reconnect to a saved MAC, and the back key. The row helpers lay the list out by hand
 * first, because its children only exist after a layout.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.clj.fastble.BleManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.libs.qrcodecamera.activity.ActivityScanerCode;
import com.meltatia.greendao.DaoMaster;
import com.teldavo.ble.AppTestSupport;
import com.teldavo.ble.R;
import com.teldavo.ble.db.BleDeviceController;
import com.teldavo.ble.db.BleDeviceListBean;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Scan, search (text and QR code), connect/disconnect, remember a battery and reconnect to it,
 * all from ScanBleDevicesActivity against the battery stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanBleDevicesActivityTest extends AppTestSupport {

    /**
     * Differs from the default battery's MAC only in its last byte, so MAC search and row lookup
     * must match the whole string.
     */
    private static final String MAC2 = "A4:C1:38:00:00:02";

    private Application app;
    private ActivityController<ScanBleDevicesActivity> controller;
    private ScanBleDevicesActivity activity;

    /**
     * Runs before each test: it adds the second battery at -80 dBm, clears any camera the previous
     * test added, and grants fine location, which scanning needs.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BmsSimulator.addBattery("Garage pack", MAC2).setRssi(-80);
        closeTable();
        ShadowCamera.clearCameraInfo();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The table's controller keeps the first database it opened; each test opens its own app's. */
    @After
    public void closeTable() {
        // The controller is held in a static field, so it would survive into the next test with
        // the database of an app that is gone; closing its helper and clearing the field makes the
        // next getInstance open a new one.
        Object table = ReflectionHelpers.getStaticField(BleDeviceController.class, "mDbController");
        if (table != null) {
            ((DaoMaster.DevOpenHelper) ReflectionHelpers.getField(table, "mHelper")).close();
            ReflectionHelpers.setStaticField(BleDeviceController.class, "mDbController", null);
        }
    }

    /**
     * The 1.2 s of idle time lets delayed main-looper work from the start of the screen run, so
     * the scan results are listed before the test reads the rows.
     */
    private void open() {
        controller = track(Robolectric.buildActivity(ScanBleDevicesActivity.class)).setup();
        activity = controller.get();
        idle(1200);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listview_scan_ble);
    }

    /** The rows as the user sees them: "name | MAC | signal | button". */
    private List<String> rows() {
        // The list has no children until it is measured and laid out, so the rows are laid out at
        // a fixed 480x800 each time before they are read.
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.tv_item_scan_ble_name) + " | " + text(row, R.id.tv_item_scan_ble_mac) + " | "
                    + text(row, R.id.tv_item_scan_ble_signal) + " | " + text(row, R.id.tv_item_scan_connect));
        }
        return rows;
    }

    private View row(String mac) {
        // Lays the list out first, so the children below match the current data.
        rows();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tv_item_scan_ble_mac).equals(mac)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + mac + " in " + rows());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void search(String text) {
        click(R.id.iv_top_title_search);
        ((EditText) activity.findViewById(R.id.edt_search_input)).setText(text);
        click(R.id.tv_top_search);
        idle(1200);
    }

    /**
     * The box is marked pressed during the click, as under a finger, and released afterwards.
     */
    private void tick(String mac) {
        CheckBox box = row(mac).findViewById(R.id.check_scan_ble);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    private boolean ticked(String mac) {
        return ((CheckBox) row(mac).findViewById(R.id.check_scan_ble)).isChecked();
    }

    private void pressRowButton(String mac) {
        row(mac).findViewById(R.id.tv_item_scan_connect).performClick();
        idle(300);
    }

    @Test
    public void openingTheScreenListsTheBatteriesInRangeAndPullToRefreshScansAgain() {
        open();
        // The default battery at -60 shows as a strong signal, the second at -80 as weak.
        List<String> rows = rows();
        assertEquals(2, rows.size());
        assertTrue(rows.contains("BMS-SIM-01 | A4:C1:38:00:00:01 | Strong signal -60 | Connect"));
        assertTrue(rows.contains("Garage pack | " + MAC2 + " | Weak signal -80 | Connect"));

        BmsSimulator.addBattery("Shed pack", "A4:C1:38:00:00:03").setRssi(-90);
        // The listener is taken from the layout's field and called directly, the same call a pull
        // gesture ends in.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(
                activity.findViewById(R.id.sw_refresh), "mListener");
        refresh.onRefresh();
        idle(1200);
        assertTrue(rows().contains("Shed pack | A4:C1:38:00:00:03 | Very weak signal -90 | Connect"));
        assertEquals(3, rows().size());
    }

    @Test
    public void withBluetoothOffTheScreenAsksToTurnItOnAndDoesNotScan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        assertEquals(app.getString(R.string.please_open_blue), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
        // The screen switched the adapter on again, yet it listed nothing.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void searchByNameListsOnlyTheMatchingBatteryAndClosingRestoresTheTitleBar() {
        open();
        search("Garage");
        // While the search bar is open the normal title bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.lly_top_title_bg1).getVisibility());
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("Garage pack | " + MAC2));

        click(R.id.fl_top_back2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lly_top_title_bg1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lly_top_title_bg2).getVisibility());
        assertEquals("", ((EditText) activity.findViewById(R.id.edt_search_input)).getText().toString());
    }

    @Test
    public void searchByMacAndByServiceUuid() {
        open();
        search(MAC2);
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("Garage pack | " + MAC2));

        // Both simulated batteries advertise this service, so both rows come back; the ff0a UUID
        // matches neither.
        search("0000ff00-0000-1000-8000-00805f9b34fb");
        assertEquals(2, rows().size());

        search("0000ff0a-0000-1000-8000-00805f9b34fb");
        assertEquals(0, rows().size());

        // The string keeps the UUID's shape, but the g is not a hex digit, so it matches nothing.
        search("0000ff0g-0000-1000-8000-00805f9b34fb"); // five groups, not hexadecimal
        assertEquals(0, rows().size());
    }

    @Test
    public void aQrCodeHoldingAMacListsThatBattery() throws Exception {
        open();
        click(R.id.iv_top_title_qrc);
        scanQr(MAC2);

        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("Garage pack | " + MAC2));
    }

    @Test
    public void openedForAQrCodeTheScreenScansOnlyAfterTheCodeAndACameraFaultIsReported() throws Exception {
        // Opened with the scan-code extra, the screen starts the QR scanner and lists nothing
        // until a code arrives; the code here holds a name rather than a MAC.
        controller = track(Robolectric.buildActivity(ScanBleDevicesActivity.class,
                new Intent(app, ScanBleDevicesActivity.class).putExtra(ScanBleDevicesActivity.KEY_isGoScanCode, true))).setup();
        activity = controller.get();
        idle(1200);
        assertEquals(0, rows().size());
        scanQr("Garage");
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("Garage pack | " + MAC2));

        click(R.id.iv_top_title_qrc);
        // With no camera listed the scanner finishes as soon as it is set up, and the fault comes
        // back as a toast on this screen.
        ShadowCamera.clearCameraInfo();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityScanerCode scanner = Robolectric.buildActivity(ActivityScanerCode.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(scanner.isFinishing());
        idle(100);
        assertEquals("camera not found", ShadowToast.getTextOfLatestToast());
    }

    /** The user points the camera of the QR screen this screen has just started at a code holding the text. */
    private void scanQr(String text) throws Exception {
        // Only the next started activity is taken here, so the caller must have just tapped the QR
        // button or opened the screen for a code.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityScanerCode.class.getName(), started.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The scan screen is paused and stopped while the scanner covers it, then restarted and
        // resumed after the scanner finishes, as the real activity order would go.
        controller.pause().stop();
        ActivityController<ActivityScanerCode> scanner = Robolectric.buildActivity(ActivityScanerCode.class, started).setup();
        // The shadow camera calls the preview callback with the frame as if the camera had shot
        // it; the scanner must decode the code and finish.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        shadowOf(camera).invokePreviewCallback(qrFrame(text));
        assertTrue(scanner.get().isFinishing());
        controller.restart().resume();
        idle(1200);
    }

    /** A 640x480 NV21 camera frame showing a QR code with the text. */
    private static byte[] qrFrame(String text) throws Exception {
        // In NV21 the first w*h bytes are luma and the next w*h/2 are interleaved chroma: 307200
        // plus 153600 gives 460800 bytes.
        int w = 640, h = 480;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // Luma 0xff makes a white frame, and chroma 128 is neutral, so the frame is grey-scale.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Dark modules become luma 0, shifted by 120 and 40 so the 400x400 code sits
                    // in the middle of the 640x480 frame: (640-400)/2 and (480-400)/2.
                    frame[(y + 40) * w + x + 120] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void connectOpensTheMainScreenAndDisconnectChangesTheRow() {
        open();
        pressRowButton(MAC2);

        // A connect stores the MAC and name in preferences, hands the device to BluetoothUtil and
        // registers a notify callback on the link; the row's button then reads Disconnect.
        assertEquals(MainV2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MAC2, SPUtils.getInstance().getString("BluetoothMac"));
        assertEquals("Garage pack", SPUtils.getInstance().getString("BluetoothName"));
        assertEquals(MAC2, BluetoothUtil.getInstance().getBleDevice().getMac());
        assertTrue(BleManager.getInstance().isConnected(MAC2));
        Map<String, Object> links = ReflectionHelpers.getField(BleManager.getInstance(), "links");
        assertNotNull(ReflectionHelpers.getField(links.get(MAC2), "notifyCallback"));
        assertTrue(rows().contains("Garage pack | " + MAC2 + " | Weak signal -80 | Disconnect"));

        // The same button disconnects: the toast shows, the device is cleared and the row reads
        // Connect again.
        pressRowButton(MAC2);
        assertEquals(app.getString(R.string.active_disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(BleManager.getInstance().isConnected(MAC2));
        assertNull(BluetoothUtil.getInstance().getBleDevice());
        assertTrue(rows().contains("Garage pack | " + MAC2 + " | Weak signal -80 | Connect"));
    }

    @Test
    public void onlyTheBackKeyLeavesForTheMainScreen() {
        open();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(MainV2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondConnectIsRefusedAndALostLinkIsReportedAndScannedAgain() {
        open();
        pressRowButton(MAC2);
        // Only one link is allowed: a second connect is refused with a toast and the default
        // battery stays unconnected.
        pressRowButton(BmsSimulator.DEFAULT_MAC);
        assertEquals(app.getString(R.string.txt_connect_already), ShadowToast.getTextOfLatestToast());
        assertFalse(BleManager.getInstance().isConnected(BmsSimulator.DEFAULT_MAC));

        // Removing the battery breaks the link; after the toast the screen scans again and lists
        // only the default battery.
        BmsSimulator.removeBattery(MAC2);
        idle(1200);
        assertEquals(app.getString(R.string.txt_no_connect_ble), ShadowToast.getTextOfLatestToast());
        assertNull(BluetoothUtil.getInstance().getBleDevice());
        List<String> rows = rows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("BMS-SIM-01 | "));
    }

    @Test
    public void aTickedBatteryIsRememberedShownTickedAndForgottenWhenUnticked() {
        open();
        // Ticking the box stores the battery's MAC and name in the device table at once.
        tick(MAC2);
        List<BleDeviceListBean> saved = BleDeviceController.getInstance(app).searchAll();
        assertEquals(1, saved.size());
        assertEquals(MAC2, saved.get(0).getBleMacAddress());
        assertEquals("Garage pack", saved.get(0).getBleName());
        pressRowButton(MAC2);
        assertTrue(ticked(MAC2));
        pressRowButton(MAC2);

        // The screen is destroyed and built again, so the tick shown after this can only come from
        // the stored table.
        controller.pause().stop().destroy();
        open();
        assertTrue(ticked(MAC2));
        assertFalse(ticked(BmsSimulator.DEFAULT_MAC));

        // Unticking deletes the table entry, and after a connect and disconnect the row stays
        // unticked.
        tick(MAC2);
        assertTrue(BleDeviceController.getInstance(app).searchAll().isEmpty());
        pressRowButton(MAC2);
        assertFalse(ticked(MAC2));
    }

    @Test
    public void afterAScanTheAppReconnectsToTheSavedMacInRange() {
        // With this MAC saved, the scan ends in a connect to it without any tap, and the main
        // screen is started.
        SPUtils.getInstance().put("BluetoothMac", MAC2);
        open();
        idle(300);
        assertEquals(MAC2, BluetoothUtil.getInstance().getBleDevice().getMac());
        assertEquals(MainV2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String row = rows().get(0);
        assertTrue(row, row.startsWith("Garage pack | " + MAC2) && row.endsWith("Disconnect"));
    }
}
