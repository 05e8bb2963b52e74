/*
 * Holds a BMS model string and four rated float values: charging voltage, charging current,
 * discharge current and discharge power. It exposes them only through plain getters and setters,
 * with no checks or conversions.
 */
package com.teldavo.ble.db;

public class BmsBaseInfoBean {
    /**
     * The model starts as an empty string and the rated values start at 0.0f until they are set,
     * so a new object never returns null from getBmsModel.
     */
    private String bmsModel = "";
    private float RatedChargingVoltage;
    private float RatedChargingCurrent;
    private float RatedDischargeCurrent;
    private float RatedDischargePower;

    public String getBmsModel() {
        return bmsModel;
    }
    public void setBmsModel(String bmsModel) {
        this.bmsModel = bmsModel;
    }

    public float getRatedChargingVoltage() {
        return RatedChargingVoltage;
    }

    public void setRatedChargingVoltage(float ratedChargingVoltage) {
        RatedChargingVoltage = ratedChargingVoltage;
    }


    public float getRatedChargingCurrent() {
        return RatedChargingCurrent;
    }

    public void setRatedChargingCurrent(float ratedChargingCurrent) {
        RatedChargingCurrent = ratedChargingCurrent;
    }


    public float getRatedDischargeCurrent() {
        return RatedDischargeCurrent;
    }

    public void setRatedDischargeCurrent(float ratedDischargeCurrent) {
        RatedDischargeCurrent = ratedDischargeCurrent;
    }


    public float getRatedDischargePower() {
        return RatedDischargePower;
    }

    public void setRatedDischargePower(float ratedDischargePower) {
        RatedDischargePower = ratedDischargePower;
    }



}
