/*
 * Registry contract for adding, removing and notifying observers about a fastble BleDevice.
 */
package com.teldavo.ble.entity;

import com.clj.fastble.data.BleDevice;

public interface Observable {
    void addObserver(Observer observer);

    void deleteObserver(Observer observer);

    void notifyObserver(BleDevice device);

}
