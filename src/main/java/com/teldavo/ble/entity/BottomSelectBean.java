/*
 * Holds one selectable list entry: a selected flag, a display name, a numeric id and an extra text
 * value in itemline. The constructor fills all four fields, and each can be changed later through
 * its setter, so the selected state can be toggled in place.
 */
package com.teldavo.ble.entity;

public class BottomSelectBean {
    private boolean itemSelect;
    private  String itemName;
    private int itemid;
    private  String  itemline;

    public String getItemline() {
        return itemline;
    }

    public void setItemline(String itemline) {
        this.itemline = itemline;
    }


    public BottomSelectBean(boolean itemSelect, String itemName, int itemid, String itemline) {
        this.itemSelect = itemSelect;
        this.itemName = itemName;
        this.itemid = itemid;
        this.itemline = itemline;
    }

    public boolean isItemSelect() {
        return itemSelect;
    }

    public void setItemSelect(boolean itemSelect) {
        this.itemSelect = itemSelect;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getItemid() {
        return itemid;
    }

    public void setItemid(int itemid) {
        this.itemid = itemid;
    }

}
