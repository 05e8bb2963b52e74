/*
 * Holds one Bluetooth device entry, a MAC address and a display name, that BleDeviceController
 * reads and writes.
 */
package com.teldavo.ble.db;

public class BleDeviceListBean {
    /**
     * Both fields start as empty strings, so an object made with the no-argument constructor has
     * no null fields until a setter is given one.
     */
    private String bleMacAddress = "";
    private String bleName = "";

    public BleDeviceListBean(){}

    public BleDeviceListBean(String bleMacAddress, String bleName) {
        this.bleMacAddress = bleMacAddress;
        this.bleName = bleName;
    }

    public String getBleMacAddress() {
        return bleMacAddress;
    }

    public void setBleMacAddress(String bleMacAddress) {
        this.bleMacAddress = bleMacAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    @Override
    public String toString() {
        return "BleDeviceListBean{" +
                "bleMacAddress='" + bleMacAddress + '\'' +
                ", bleName='" + bleName + '\'' +
                '}';
    }
}
