/*
 * Decodes the per-cell voltage reply to read command 0x04 into a list of VoltageDataStruct items
 * and marks the lowest and highest cell. formatParams keeps one list across calls. When the reply
 * has as many cells as the list, it updates the items in place by their serial; otherwise it
 * rebuilds the list. getVoltageList returns that list, which is null until the first parse.
 */
package com.teldavo.ble.entity;

import android.util.Log;

import java.util.ArrayList;

public class BMSBatteryVoltageCMDEntity extends BMSCommandEntity {

    private final static String TAG = BMSBatteryVoltageCMDEntity.class.getName();
    private final static char cmd = 0X04;
    private final static int rwMode = BMSCommandEntity.READ_MODE;
    private final static byte[] cmdContent = new byte[0];

    private ArrayList<VoltageDataStruct> mVoltageList;

    public float maxVoltage; //电池集中最高电压
    public float minVoltage; //电池集中最低电压

    public BMSBatteryVoltageCMDEntity() {
        super(cmd,cmdContent,rwMode);
    }
    @Override
    public boolean formatParams(byte[] returnData) {

        byte[] content = getContent(returnData);

        if (mVoltageList == null){
            mVoltageList = new ArrayList<>();
        }
        float min = 0;
        float max = 0;
        int maxIndex = 0;
        int minIndex = 0;
        try {
            // Each cell takes two bytes, so an unchanged cell count lets existing items, and any
            // references to them, be reused; levels and balance flags are reset on every item in
            // both branches.
            if (mVoltageList.size() == content.length / 2) {
                for (VoltageDataStruct item :mVoltageList){
                    item.isBalance = false;
                    int i = (item.serial - 1) * 2;
                    // The high byte is signed and the value is divided by 1000; e.g. 0x0C,0xE4
                    // gives 3300, i.e. 3.3.
                    int h = content[i] << 8;
                    int l = content[i + 1] & 0xff;
                    item.voltage = (h + l) / 1000f;
                    item.voltageLevel = VoltageDataStruct.VOL_NORMAL;

                    // min starts at 0, so the first reading is always taken as the minimum.
                    if (min > item.voltage || min == 0){
                        min = item.voltage;
                        minIndex = item.serial - 1;
                    }
                    if (max < item.voltage){
                        max = item.voltage;
                        maxIndex = item.serial - 1;
                    }
                }
            }else {
                mVoltageList.clear();
                for (int i = 0;i < content.length;i += 2) {
                    VoltageDataStruct item = new VoltageDataStruct();
                    item.isBalance = false;
                    item.serial = i / 2 + 1;
                    item.voltageLevel = VoltageDataStruct.VOL_NORMAL;

                    int h = content[i] << 8;
                    int l = content[i + 1] & 0xff;
                    item.voltage = (h + l) / 1000f;
                    mVoltageList.add(item);

                    int index = mVoltageList.size() - 1;
                    if (min > item.voltage || min == 0){
                        min = item.voltage;
                        minIndex = index ;
                    }
                    if (max < item.voltage){
                        max = item.voltage;
                        maxIndex = index;
                    }
                }
            }

            maxVoltage = max;
            minVoltage = min;
            // Markers are set only when the spread is at least 0.02, so near-equal cells all stay
            // VOL_NORMAL; with an empty reply, max and min stay 0.
            if (mVoltageList.size() > 0 && ((max - min) >= 0.02f)) {
                mVoltageList.get(minIndex).voltageLevel = VoltageDataStruct.VOL_LOWEST;
                mVoltageList.get(maxIndex).voltageLevel = VoltageDataStruct.VOL_HIGHEST;

                Log.i("voltage_info","min:" + minIndex + "   " + min + "   max:" + maxIndex + "   "+ max);
            }
            return true;
        }catch (ArrayIndexOutOfBoundsException e){
            return false;
        }

    }

    /**
     * Ignores its argument and returns the same list as getVoltageList().
     */
    public ArrayList<VoltageDataStruct> getVoltageList(byte[] returnData){

        return mVoltageList;
    }

    public ArrayList<VoltageDataStruct> getVoltageList() {
        return mVoltageList;
    }
}
