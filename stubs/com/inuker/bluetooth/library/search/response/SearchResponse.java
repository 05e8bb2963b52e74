package com.inuker.bluetooth.library.search.response;

/**
 * Stand-in for the BluetoothKit library: search progress, on the main thread.
 */
public interface SearchResponse {

    void onSearchStarted();

    /**
     * BluetoothKit passes one SearchResult and also has onSearchCanceled; this stub has neither.
     */
    void onDeviceFounded(String mac, String name, int rssi);

    void onSearchStopped();
}
