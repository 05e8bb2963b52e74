package com.inuker.bluetooth.library.connect.response;

/**
 * Stand-in for the BluetoothKit library: connect result, BluetoothClient.REQUEST_SUCCESS or
 * REQUEST_FAILED, on the main thread.
 */
public interface BleConnectResponse {

    /**
     * BluetoothKit also passes the device's BleGattProfile here; this stub passes only the code.
     */
    void onResponse(int code);
}
