/*
 * Holds one device's name, address and signal strength as given at construction, plus an optional
 * version, a lock flag and an ntcNum count that is set later. Both constructors leave lockState at
 * 0, which equals BMS_UNLOCK, so a new entity reports itself unlocked.
 */
package com.teldavo.ble.util;

import android.bluetooth.BluetoothDevice;

public class DeviceEntity {
    private final String TAG = DeviceEntity.class.getName();
    private String name;
    private String address;
    public int rssi;
    private int version;
    private int lockState;
    private int ntcNum;

    public static final int BMS_UNLOCK = 0;
    public static final int BMS_LOCKED = 1;

    public static final int VERSION_20 = 0x14;


    /**
     * Public, and no constructor sets it, so it stays null until a caller assigns it.
     */
    public BluetoothDevice device;
    /**
     * This constructor leaves version at 0.
     */
    public DeviceEntity(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public DeviceEntity(String name, String address, int rssi,int version){
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.version = version;
    }
    public String getName(){
        return name;
    }

    public String getAddress(){
        return address;
    }

    public int getRssi(){
        return rssi;
    }

    public int getVersion(){
        return version;
    }

    public void unLock(){
        lockState = BMS_UNLOCK;
    }

    public void lock(){
        lockState = BMS_LOCKED;
    }

    public void setNtcNum(int num){
        this.ntcNum = num;
    }

    public int getNtcNum(){
        return ntcNum;
    }

    /**
     * Any value other than BMS_UNLOCK counts as locked; lock() and unLock() only ever set the two
     * constants.
     */
    public boolean isLocked(){
        return  lockState != BMS_UNLOCK;
    }
    }
