package com.inuker.bluetooth.library.connect.response;

/**
 * Stand-in for the BluetoothKit library: read result and the value read (null on failure), on
 * the main thread.
 */
public interface BleReadResponse {

    void onResponse(int code, byte[] data);
}
