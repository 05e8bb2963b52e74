package com.teldavo.ble.entity;

/**
 * One temperature row on the Now tab (MOS, T1..Tn, or humidity): its label and value.
 */
public class TemperatureBean {
    private int id;
    private String name;
    /**
     * Kept as given; no unit conversion is done here.
     */
    private float temperature;

    public TemperatureBean(int id, String name, float temperature) {
        this.id = id;
        this.name = name;
        this.temperature = temperature;
    }

    public String getName() {
        return name;
    }

    public float getTemperature() {
        return temperature;
    }
}
