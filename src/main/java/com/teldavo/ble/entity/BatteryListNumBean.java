/*
 * Holds one number as a float; setName takes an int and widens it.
 */
package com.teldavo.ble.entity;

public class BatteryListNumBean {
    private float name;

    public float getName() {
        return name;
    }

    public void setName(int  name) {
        this.name = name;
    }
}
