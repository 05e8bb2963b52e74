package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the FastBle library: a found or connected Bluetooth LE device, wrapping Android's
 * BluetoothDevice with the name, MAC and signal strength seen. The BluetoothDevice is transient so
 * that Gson writes only the plain fields.
 */
public class BleDevice implements Parcelable {

    private transient BluetoothDevice mDevice;
    private String mMac;
    private String mName;
    private int mRssi;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
        mMac = device == null ? null : device.getAddress();
    }

    public BleDevice(BluetoothDevice device, String name, int rssi) {
        this(device);
        mName = name;
        mRssi = rssi;
    }

    protected BleDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mMac = in.readString();
        mName = in.readString();
        mRssi = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeString(mMac);
        dest.writeString(mName);
        dest.writeInt(mRssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    public String getName() {
        if (mName == null && mDevice != null) {
            return mDevice.getName();
        }
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMac() {
        return mMac;
    }

    /** Name and MAC together, e.g. "BMS-SIM-01A4:C1:38:00:00:01". */
    public String getKey() {
        // Without a BluetoothDevice, FastBle returns an empty key, but this stub still joins the
        // stored name and MAC.
        return getName() + getMac();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }
}
