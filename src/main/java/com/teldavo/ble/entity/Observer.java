/*
 * Receives the BleDevice named in a disconnection notice.
 */
package com.teldavo.ble.entity;

import com.clj.fastble.data.BleDevice;

public interface Observer {
    void disConnected(BleDevice device);
}
