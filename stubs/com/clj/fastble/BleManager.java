/*
 * Answers FastBle's calls from BmsSimulator's SimBattery objects instead of a radio: a scan
 * re-reads the batteries every 100 ms, a connect keeps a Link for each upper-cased MAC, and each
 * written packet goes straight to the battery, whose replies are queued on one radio thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.sim.SimBattery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the FastBle library: scan, connect, notify/indicate and write, working against the
 * simulated batteries of com.teldavo.ble.sim.BmsSimulator instead of a radio. Bluetooth on/off is
 * Android's BluetoothAdapter (ShadowBluetoothAdapter under Robolectric). Every callback is posted
 * to the main Looper, but for the notifications, which come in order on the radio's own thread, as
 * Android's Bluetooth stack delivers them. Writes go to the battery in packets of at most 20 bytes,
 * each reported by onWriteSuccess(current, total, packet); the replies arrive as 20-byte notifications.
 */
public class BleManager implements BmsSimulator.Listener {

    private static final int PACKET = 20;
    /** ms from connect to onConnectSuccess for a battery in range. */
    private static final long CONNECT_TIME = 100;
    /** ms until a connect to a device not in range fails. */
    private static final long CONNECT_OVER_TIME = 10000;
    /** ms between two looks at the batteries in range while scanning. */
    private static final long SCAN_PERIOD = 100;
    private static final int GATT_CONN_TIMEOUT = 8;

    private static BleManager instance;

    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Handler handler;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Map<String, Link> links = new LinkedHashMap<>();

    private BleScanCallback scanCallback;
    private final List<BleDevice> scanFound = new ArrayList<>();
    private final Runnable scanTick = new Runnable() {
        @Override
        public void run() {
            scanLook();
        }
    };
    private final Runnable scanStop = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    private static class Link {
        BleDevice device;
        SimBattery battery;
        BleGattCallback callback;
        BluetoothGatt gatt;
        BleNotifyCallback notifyCallback;
        BleIndicateCallback indicateCallback;
    }

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
            BmsSimulator.addListener(instance);
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    /** Kept for the callers; this stand-in logs nothing. */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    /** Kept for the callers: the stand-in has no GATT errors to reconnect after. */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /** Kept for the callers: the stand-in's batteries always answer in time. */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    // ------------------------------------------------------------------ scan

    public void scan(final BleScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        }
        boolean started;
        synchronized (this) {
            started = scanCallback == null && isBlueEnable();
            if (started) {
                scanCallback = callback;
                scanFound.clear();
            }
        }
        final boolean success = started;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(success);
            }
        });
        if (started) {
            handler().postDelayed(scanTick, SCAN_PERIOD);
            if (scanRule.getScanTimeOut() > 0) {
                handler().postDelayed(scanStop, scanRule.getScanTimeOut());
            }
        }
    }

    /** Runs on the main thread: reports the matching batteries that advertise now. */
    private void scanLook() {
        BleScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        for (SimBattery battery : BmsSimulator.getBatteries()) {
            if (isConnected(battery.getMac()) || !matches(scanRule, battery)) {
                continue;
            }
            BleDevice found = null;
            for (BleDevice device : scanFound) {
                if (device.getMac().equals(battery.getMac()) && TextUtils.equals(device.getName(), battery.getName())) {
                    found = device;
                }
            }
            boolean isNew = found == null;
            if (isNew) {
                BluetoothDevice remote = remoteDevice(battery.getMac());
                showAs(remote, battery.getName());
                found = new BleDevice(remote, battery.getName(), battery.getRssi());
                scanFound.add(found);
            }
            callback.onLeScan(found);
            if (isNew) {
                callback.onScanning(found);
            }
        }
        handler().postDelayed(scanTick, SCAN_PERIOD);
    }

    private static boolean matches(BleScanRuleConfig rule, SimBattery battery) {
        UUID[] uuids = rule.getServiceUuids();
        if (uuids != null && uuids.length > 0
                && !Arrays.asList(uuids).contains(SimBattery.SERVICE_UUID)) {
            return false;
        }
        String mac = rule.getDeviceMac();
        if (!TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(battery.getMac())) {
            return false;
        }
        String[] names = rule.getDeviceNames();
        if (names != null && names.length > 0) {
            String name = battery.getName();
            for (String n : names) {
                if (name != null && n != null && (rule.isFuzzy() ? name.contains(n) : name.equals(n))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void finishScan() {
        BleScanCallback callback;
        List<BleDevice> result;
        synchronized (this) {
            callback = scanCallback;
            scanCallback = null;
            result = new ArrayList<>(scanFound);
        }
        handler().removeCallbacks(scanTick);
        handler().removeCallbacks(scanStop);
        if (callback != null) {
            callback.onScanFinished(result);
        }
    }

    /** Stops a running scan; its onScanFinished gets the devices found so far. */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        handler().removeCallbacks(scanTick);
        handler().removeCallbacks(scanStop);
        post(scanStop);
    }

    // ------------------------------------------------------------------ connection

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(remoteDevice(mac)), callback);
    }

    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        if (!isBlueEnable()) {
            connectFail(bleDevice, callback, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"), 0);
            return;
        }
        if (bleDevice == null || bleDevice.getDevice() == null) {
            connectFail(bleDevice, callback, new BleException(BleException.ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"), 0);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SimBattery battery = BmsSimulator.getBattery(bleDevice.getMac());
                if (battery == null) {
                    connectFail(bleDevice, callback, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"),
                            CONNECT_OVER_TIME - CONNECT_TIME);
                    return;
                }
                Link link = new Link();
                link.device = bleDevice;
                link.battery = battery;
                link.callback = callback;
                bleDevice.setName(battery.getName());
                showAs(bleDevice.getDevice(), battery.getName());
                // Without init() no BluetoothGatt is opened and onConnectSuccess gets null,
                // whereas FastBle passes the gatt it connected; the gatt made here has an empty
                // callback, so its events change nothing.
                if (context != null) {
                    link.gatt = bleDevice.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
                    });
                }
                synchronized (BleManager.this) {
                    links.put(key(bleDevice.getMac()), link);
                }
                callback.onConnectSuccess(bleDevice, link.gatt, BluetoothGatt.GATT_SUCCESS);
            }
        }, CONNECT_TIME);
    }

    private void connectFail(final BleDevice bleDevice, final BleGattCallback callback, final BleException e, long delay) {
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onConnectFail(bleDevice, e);
            }
        }, delay);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public synchronized boolean isConnected(String mac) {
        return mac != null && links.containsKey(key(mac));
    }

    public synchronized List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Link link : links.values()) {
            list.add(link.device);
        }
        return list;
    }

    public void disconnect(BleDevice bleDevice) {
        Link link;
        synchronized (this) {
            link = bleDevice == null ? null : links.remove(key(bleDevice.getMac()));
        }
        if (link != null) {
            disconnected(link, true, BluetoothGatt.GATT_SUCCESS);
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice device : getAllConnectedDevice()) {
            disconnect(device);
        }
    }

    private void disconnected(final Link link, final boolean active, final int status) {
        post(new Runnable() {
            @Override
            public void run() {
                link.callback.onDisConnected(active, link.device, link.gatt, status);
            }
        });
    }

    /** Stops the scan and drops every link and pending callback, without calling back. */
    public void destroy() {
        synchronized (this) {
            scanCallback = null;
            links.clear();
        }
        handler().removeCallbacksAndMessages(null);
    }

    @Override
    public void onOutOfRange(SimBattery battery) {
        Link link;
        synchronized (this) {
            link = links.remove(key(battery.getMac()));
        }
        if (link != null) {
            disconnected(link, false, GATT_CONN_TIMEOUT);
        }
    }

    @Override
    public void onReset() {
        destroy();
    }

    // ------------------------------------------------------------------ notify, indicate, write

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleNotifyCallback can not be Null!");
        }
        final Link link = link(bleDevice);
        final String error = link == null ? "This device not connect!"
                : (link.battery.getProperties(uuidService, uuidNotify) & SimBattery.PROPERTY_NOTIFY) == 0
                ? "this characteristic not support notify!" : null;
        if (error == null) {
            link.notifyCallback = callback;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onNotifySuccess();
                } else {
                    callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, error));
                }
            }
        });
    }

    public void stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Link link = link(bleDevice);
        if (link != null && (link.battery.getProperties(uuidService, uuidNotify) & SimBattery.PROPERTY_NOTIFY) != 0) {
            link.notifyCallback = null;
        }
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, final BleIndicateCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleIndicateCallback can not be Null!");
        }
        final Link link = link(bleDevice);
        final String error = link == null ? "This device not connect!"
                : (link.battery.getProperties(uuidService, uuidIndicate) & SimBattery.PROPERTY_INDICATE) == 0
                ? "this characteristic not support indicate!" : null;
        if (error == null) {
            link.indicateCallback = callback;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onIndicateSuccess();
                } else {
                    callback.onIndicateFailure(new BleException(BleException.ERROR_CODE_OTHER, error));
                }
            }
        });
    }

    public void stopIndicate(BleDevice bleDevice, String uuidService, String uuidIndicate) {
        Link link = link(bleDevice);
        if (link != null && (link.battery.getProperties(uuidService, uuidIndicate) & SimBattery.PROPERTY_INDICATE) != 0) {
            link.indicateCallback = null;
        }
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, final BleWriteCallback callback) {
        final Link link = link(bleDevice);
        String error = data == null || data.length == 0 ? "the data to be written is empty"
                : link == null ? "This device not connect!"
                : (link.battery.getProperties(uuidService, uuidWrite)
                & (SimBattery.PROPERTY_WRITE | SimBattery.PROPERTY_WRITE_NO_RESPONSE)) == 0
                ? "this characteristic not support write!" : null;
        if (error != null) {
            final BleException e = new BleException(BleException.ERROR_CODE_OTHER, error);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteFailure(e);
                }
            });
            return;
        }
        final int total = (data.length + PACKET - 1) / PACKET;
        for (int i = 0; i < total; i++) {
            final int current = i + 1;
            final byte[] packet = Arrays.copyOfRange(data, i * PACKET, Math.min(data.length, (i + 1) * PACKET));
            // The battery takes each packet at once, inside write() and before any onWriteSuccess
            // runs, whereas FastBle sends the next packet only after the previous one is
            // confirmed.
            final List<byte[]> replies = link.battery.receive(packet);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteSuccess(current, total, packet);
                }
            });
            for (final byte[] reply : replies) {
                radio.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected(link.device)) {
                            return;
                        }
                        if (link.notifyCallback != null) {
                            link.notifyCallback.onCharacteristicChanged(reply);
                        }
                        if (link.indicateCallback != null) {
                            link.indicateCallback.onCharacteristicChanged(reply);
                        }
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private synchronized Link link(BleDevice bleDevice) {
        return bleDevice == null || bleDevice.getMac() == null ? null : links.get(key(bleDevice.getMac()));
    }

    private static String key(String mac) {
        return mac.toUpperCase(Locale.US);
    }

    private synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private void post(Runnable r) {
        handler().post(r);
    }

    private static BluetoothDevice remoteDevice(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(key(mac));
    }

    /**
     * Gives the BluetoothDevice the battery's name. Under Robolectric that is ShadowBluetoothDevice's
     * state, reached by reflection because the stubs are main code; on a real stack the device knows
     * its name itself. Its getUuids() stays null, as for an unbonded device found by an LE scan: the
     * service UUID is only in the advertisement, which the scan rule checks.
     */
    private static void showAs(BluetoothDevice device, String name) {
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
        } catch (ReflectiveOperationException e) {
            // not under Robolectric
        }
    }
}
