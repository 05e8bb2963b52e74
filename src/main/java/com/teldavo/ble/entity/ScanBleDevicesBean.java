/*
 * Pairs a scanned BleDevice with a boolean check flag and makes the pair Parcelable, writing and
 * reading its two fields through CREATOR.
 */
package com.teldavo.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.clj.fastble.data.BleDevice;

public class ScanBleDevicesBean implements Parcelable {
    public ScanBleDevicesBean(boolean checkState, BleDevice bleDevice) {
        this.checkState = checkState;
        this.bleDevice = bleDevice;
    }

    private boolean checkState;
    private BleDevice bleDevice;

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public boolean isCheckState() {
        return checkState;
    }

    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as one byte, 1 or 0, before the device; the Parcel constructor must
        // read them back in this same order.
        dest.writeByte(this.checkState ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.bleDevice, flags);
    }

    public ScanBleDevicesBean() {
    }

    protected ScanBleDevicesBean(Parcel in) {
        this.checkState = in.readByte() != 0;
        // BleDevice's class loader is passed so readParcelable can rebuild that type; a null
        // device written by writeParcelable reads back as null.
        this.bleDevice = in.readParcelable(BleDevice.class.getClassLoader());
    }

    public static final Creator<ScanBleDevicesBean> CREATOR = new Creator<ScanBleDevicesBean>() {
        @Override
        public ScanBleDevicesBean createFromParcel(Parcel source) {
            return new ScanBleDevicesBean(source);
        }

        @Override
        public ScanBleDevicesBean[] newArray(int size) {
            return new ScanBleDevicesBean[size];
        }
    };
}
