/*
 * Keeps a map from upper-cased MAC to notification listener: connect adds the key with no
 * listener, notify or indicate sets the listener, and write hands the bytes to the simulated
 * battery and posts each reply to that listener after the write's own response.
 */
package com.inuker.bluetooth.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.sim.SimBattery;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the BluetoothKit library: search, connect, write, read and notify/indicate by MAC,
 * working against the simulated batteries of com.teldavo.ble.sim.BmsSimulator. Every response is
 * posted to the main Looper.
 */
public class BluetoothClient {

    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;

    /** ms from connect to the response for a battery in range. */
    private static final long CONNECT_TIME = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Connected MACs and who gets their notifications (null until notify/indicate). */
    private final Map<String, BleNotifyResponse> links = new HashMap<>();

    public BluetoothClient(Context context) {
    }

    public void search(SearchRequest request, final SearchResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.onSearchStarted();
                for (SimBattery battery : BmsSimulator.getBatteries()) {
                    if (!isConnected(battery.getMac())) {
                        response.onDeviceFounded(battery.getMac(), battery.getName(), battery.getRssi());
                    }
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                response.onSearchStopped();
            }
        }, request.getTotalTime());
    }

    public void connect(String mac, BleConnectResponse response) {
        connect(mac, new BleConnectOptions.Builder().build(), response);
    }

    /** Succeeds if the battery is in range; otherwise fails after every try has timed out. */
    public void connect(final String mac, BleConnectOptions options, final BleConnectResponse response) {
        final boolean inRange = BmsSimulator.getBattery(mac) != null;
        // With default options (10000 ms time-out, no retry), an absent battery fails after 10000
        // ms; with 2 retries, after 30000 ms.
        long delay = inRange ? CONNECT_TIME : (long) options.getConnectTimeout() * (options.getConnectRetry() + 1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inRange) {
                    synchronized (links) {
                        links.put(key(mac), null);
                    }
                }
                response.onResponse(inRange ? REQUEST_SUCCESS : REQUEST_FAILED);
            }
        }, delay);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response) {
        SimBattery battery = connected(mac);
        final boolean ok = battery != null && value != null && (battery.getProperties(String.valueOf(service), String.valueOf(character))
                & (SimBattery.PROPERTY_WRITE | SimBattery.PROPERTY_WRITE_NO_RESPONSE)) != 0;
        // The battery answers at once, but its replies are posted behind the write response, and
        // the listener is looked up only when each one runs.
        List<byte[]> replies = ok ? battery.receive(value) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(ok ? REQUEST_SUCCESS : REQUEST_FAILED);
            }
        });
        if (replies == null) {
            return;
        }
        for (final byte[] reply : replies) {
            final String key = key(mac);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyResponse listener;
                    synchronized (links) {
                        listener = links.get(key);
                    }
                    if (listener != null) {
                        listener.onNotify(SimBattery.SERVICE_UUID, SimBattery.NOTIFY_UUID, reply);
                    }
                }
            });
        }
    }

    /** The simulated characteristics are not readable, so a read fails. */
    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        SimBattery battery = connected(mac);
        final boolean ok = battery != null
                && (battery.getProperties(String.valueOf(service), String.valueOf(character)) & SimBattery.PROPERTY_READ) != 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The data is always null here, even on success, unlike the library, which passes
                // the bytes read.
                response.onResponse(ok ? REQUEST_SUCCESS : REQUEST_FAILED, null);
            }
        });
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        subscribe(mac, service, character, response, SimBattery.PROPERTY_NOTIFY);
    }

    public void indicate(String mac, UUID service, UUID character, BleNotifyResponse response) {
        subscribe(mac, service, character, response, SimBattery.PROPERTY_INDICATE);
    }

    private void subscribe(String mac, UUID service, UUID character, final BleNotifyResponse response, int property) {
        SimBattery battery = connected(mac);
        final boolean ok = battery != null && (battery.getProperties(String.valueOf(service), String.valueOf(character)) & property) != 0;
        if (ok) {
            synchronized (links) {
                links.put(key(mac), response);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(ok ? REQUEST_SUCCESS : REQUEST_FAILED);
            }
        });
    }

    private boolean isConnected(String mac) {
        synchronized (links) {
            return links.containsKey(key(mac));
        }
    }

    /** The battery behind a connected MAC, or null when not connected or out of range. */
    private SimBattery connected(String mac) {
        return mac != null && isConnected(mac) ? BmsSimulator.getBattery(mac) : null;
    }

    private static String key(String mac) {
        return mac.toUpperCase(Locale.US);
    }
}
