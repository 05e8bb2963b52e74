package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/**
 * Stand-in for the BluetoothKit library: whether notify/indicate was enabled (onResponse), then
 * each value the characteristic sends (onNotify), on the main thread.
 */
public interface BleNotifyResponse {

    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
