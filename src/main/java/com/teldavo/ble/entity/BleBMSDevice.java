/*
 * Wraps an Android BluetoothDevice as a FastBle BleDevice by passing it to the superclass
 * constructor.
 */
package com.teldavo.ble.entity;

import android.bluetooth.BluetoothDevice;

import com.clj.fastble.data.BleDevice;

/**
 * 蓝牙设备
 */
public class BleBMSDevice extends BleDevice {

    public BleBMSDevice(BluetoothDevice mDevice) {
        super(mDevice);
    }
}
