package com.inuker.bluetooth.library.connect.response;

/**
 * Stand-in for the BluetoothKit library: write result, BluetoothClient.REQUEST_SUCCESS or
 * REQUEST_FAILED, on the main thread.
 */
public interface BleWriteResponse {

    void onResponse(int code);
}
