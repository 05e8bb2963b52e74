package com.teldavo.ble.entity;

/**
 * One row of per-point values: a connection resistance (mR) or a cell voltage (mV), with its
 * label and unit. params is editable.
 */
public class ResistanceItemBean {
    /**
     * id has no getter; only name, params and unit are read back.
     */
    private int id;
    private String name;
    /**
     * Stored in the row's own unit (mR or mV), with no conversion here.
     */
    private float params;
    private String unit;

    public ResistanceItemBean(int id, String name, float params, String unit) {
        this.id = id;
        this.name = name;
        this.params = params;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public float getParams() {
        return params;
    }

    public void setParams(float params) {
        this.params = params;
    }

    public String getUnit() {
        return unit;
    }
}
