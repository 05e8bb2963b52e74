/*
 * Mutable holder of one cell's number with its current and maximum voltage.
 */
package com.teldavo.ble.entity;

public class SingleVoltageBean {


    private float maxVoltage;
    private float nowVoltage;
    private int number;

    /**
     * Arguments come as number, current, maximum, unlike the field declarations, so swapping the
     * two floats would compile silently.
     */
    public SingleVoltageBean(int number, float nowVoltage, float maxVoltage) {
        this.maxVoltage = maxVoltage;
        this.nowVoltage = nowVoltage;
        this.number = number;
    }

    public float getMaxVoltage() {
        return maxVoltage;
    }

    public void setMaxVoltage(float maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    public float getNowVoltage() {
        return nowVoltage;
    }

    public void setNowVoltage(float nowVoltage) {
        this.nowVoltage = nowVoltage;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
