/*
 * Plain data record for one real-time BMS snapshot: identity and timestamps, discharge readings,
 * charging ratings, bit-flag status words, and temperature and cell-voltage lists kept as
 * comma-separated strings. The full-argument constructor and the setters fill it.
 * BMSRealTimeController stamps the time fields and clears id before storing it. clone gives a
 * shallow field-by-field copy.
 */
package com.teldavo.ble.db;

public class BMSRealTimeDataBean implements Cloneable {
    /**
     * Boxed so it can be null; a null id is what lets the DAO assign a new row key on insert.
     */
    private Long id;//id

    /**
     * Seconds since the epoch when stamped by BMSRealTimeController, not milliseconds.
     */
    private long timeStamp;  //时间戳
    /**
     * Boxed Long holding the time formatted with RxTimeTool.formatDate_HHMM and parsed as a
     * number; set alongside timeStamp on insert.
     */
    private Long timeDateDec;  //时间戳200000

    private String bleMacAddress; //mac地址


    //*****放电数据******//
    private int soc = 0; //SOC百分比：45则表示45%capacity(0-100)
    private float surplusCapacity = 0;  //剩余总容量(Ah)
    private float totalVoltage = 0;   //电池组的电压V
    private float electricity = 0;  //电流    有正负90.0 代表充电电流,-89.0代表放电100
    /**
     * No relation to totalVoltage or electricity is enforced; whatever the caller sets is stored
     * as is.
     */
    private float power = 0;  //功率     123.45= = 90*45
    private float ceilingVoltage = 0;  //电池组中最高电池电压v
    private float minimumVoltage = 0;  //电池组中最低电池电压
    private float avgVoltage = 0;  //平均电池组电池电压
    private int cycleIndex = 0;  //CycleIndex(0~3C)
    private float dropoutVoltage  = 0;  //脱出电压 V
    private float humidity = 0;  //湿度

    //******充电数据*****//
    private float RatedChargingVoltage = 0; //额定充电电压V
    private float RatedChargingCurrent = 0; //额定充电电流 A
    private float RatedDischargeCurrent = 0; //额定放电电流  A
    private float RatedDischargePower = 0; //额定放电功率

    /**
     * These status words are raw ints. To read bit0 use (value & 1) != 0 and bit1 (value & 2) !=
     * 0, following the bit numbering in the field notes; for example, an equilibriumStatus of 3
     * has both bits set.
     */
    private int equilibriumStatus = 0; //bit0ab cell1-8开启;bit1ab cell9-16开启
    private int chargeSwitch = 0; //bit0：放电开关M1；bit1：充电电机开关M2；bit3：预充开关；bit4:风扇开关
    private int dischargeSwitch = 0; //1：打开 0：关闭
    private int protectStatus = 0; //bit0:M2完全开启；bit1:M1完全开启
    /**
     * Null until set; the bean never splits or validates either list string.
     */
    private String temperatures; //温度list String 逗号分开
    private String voltageSeries; //电压list String 逗号分开

    /**
     * Leaves every number at zero and the id, timeDateDec and both list strings null.
     */
    public BMSRealTimeDataBean() {
    }

    /**
     * Assigns every field in declared order; timeDateDec may be passed as null here.
     */
    public BMSRealTimeDataBean(Long id, long timeStamp, Long timeDateDec, String bleMacAddress, int soc,
            float surplusCapacity, float totalVoltage, float electricity, float power, float ceilingVoltage,
            float minimumVoltage, float avgVoltage, int cycleIndex, float dropoutVoltage, float humidity,
            float RatedChargingVoltage, float RatedChargingCurrent, float RatedDischargeCurrent,
            float RatedDischargePower, int equilibriumStatus, int chargeSwitch, int dischargeSwitch,
            int protectStatus, String temperatures, String voltageSeries) {
        this.id = id;
        this.timeStamp = timeStamp;
        this.timeDateDec = timeDateDec;
        this.bleMacAddress = bleMacAddress;
        this.soc = soc;
        this.surplusCapacity = surplusCapacity;
        this.totalVoltage = totalVoltage;
        this.electricity = electricity;
        this.power = power;
        this.ceilingVoltage = ceilingVoltage;
        this.minimumVoltage = minimumVoltage;
        this.avgVoltage = avgVoltage;
        this.cycleIndex = cycleIndex;
        this.dropoutVoltage = dropoutVoltage;
        this.humidity = humidity;
        this.RatedChargingVoltage = RatedChargingVoltage;
        this.RatedChargingCurrent = RatedChargingCurrent;
        this.RatedDischargeCurrent = RatedDischargeCurrent;
        this.RatedDischargePower = RatedDischargePower;
        this.equilibriumStatus = equilibriumStatus;
        this.chargeSwitch = chargeSwitch;
        this.dischargeSwitch = dischargeSwitch;
        this.protectStatus = protectStatus;
        this.temperatures = temperatures;
        this.voltageSeries = voltageSeries;
    }

    public Long getId() {
        return id;
    }

    /**
     * The controller passes null here before each insert.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Expects seconds; BMSRealTimeController passes currentTimeMillis() / 1000.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Unboxes the Long field, so calling it while timeDateDec is still null throws
     * NullPointerException.
     */
    public long getTimeDateDec() {
        return timeDateDec;
    }

    /**
     * Autoboxes into the Long field; the overload taking Long near the end of the class accepts
     * null as well.
     */
    public void setTimeDateDec(long timeDateDec) {
        this.timeDateDec = timeDateDec;
    }

    public String getBleMacAddress() {
        return bleMacAddress;
    }

    /**
     * BMSRealTimeController.searchByWhereTime matches rows by this value, so it must equal the
     * stored MAC text exactly.
     */
    public void setBleMacAddress(String bleMacAddress) {
        this.bleMacAddress = bleMacAddress;
    }

    public int getSoc() {
        return soc;
    }

    public void setSoc(int soc) {
        this.soc = soc;
    }

    public float getSurplusCapacity() {
        return surplusCapacity;
    }

    public void setSurplusCapacity(float surplusCapacity) {
        this.surplusCapacity = surplusCapacity;
    }

    public float getTotalVoltage() {
        return totalVoltage;
    }

    public void setTotalVoltage(float totalVoltage) {
        this.totalVoltage = totalVoltage;
    }

    public float getElectricity() {
        return electricity;
    }

    public void setElectricity(float electricity) {
        this.electricity = electricity;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public float getCeilingVoltage() {
        return ceilingVoltage;
    }

    public void setCeilingVoltage(float ceilingVoltage) {
        this.ceilingVoltage = ceilingVoltage;
    }

    public float getMinimumVoltage() {
        return minimumVoltage;
    }

    public void setMinimumVoltage(float minimumVoltage) {
        this.minimumVoltage = minimumVoltage;
    }

    public float getAvgVoltage() {
        return avgVoltage;
    }

    public void setAvgVoltage(float avgVoltage) {
        this.avgVoltage = avgVoltage;
    }

    public int getCycleIndex() {
        return cycleIndex;
    }

    public void setCycleIndex(int cycleIndex) {
        this.cycleIndex = cycleIndex;
    }

    public float getDropoutVoltage() {
        return dropoutVoltage;
    }

    public void setDropoutVoltage(float dropoutVoltage) {
        this.dropoutVoltage = dropoutVoltage;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public float getRatedChargingVoltage() {
        return RatedChargingVoltage;
    }

    /**
     * The parameter shares the field's name, hence the this qualifier. The three setters below use
     * lower-case parameters and assign the field directly.
     */
    public void setRatedChargingVoltage(float RatedChargingVoltage) {
        this.RatedChargingVoltage = RatedChargingVoltage;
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

    public int getEquilibriumStatus() {
        return equilibriumStatus;
    }

    public void setEquilibriumStatus(int equilibriumStatus) {
        this.equilibriumStatus = equilibriumStatus;
    }

    public int getChargeSwitch() {
        return chargeSwitch;
    }

    public void setChargeSwitch(int chargeSwitch) {
        this.chargeSwitch = chargeSwitch;
    }

    public int getDischargeSwitch() {
        return dischargeSwitch;
    }

    public void setDischargeSwitch(int dischargeSwitch) {
        this.dischargeSwitch = dischargeSwitch;
    }

    public int getProtectStatus() {
        return protectStatus;
    }

    public void setProtectStatus(int protectStatus) {
        this.protectStatus = protectStatus;
    }

    public String getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(String temperatures) {
        this.temperatures = temperatures;
    }

    public String getVoltageSeries() {
        return voltageSeries;
    }

    public void setVoltageSeries(String voltageSeries) {
        this.voltageSeries = voltageSeries;
    }

    /**
     * Lists every field. BMSRealTimeController logs this string on each insert, so a new field
     * shows up in that log only once it is added here.
     */
    @Override
    public String toString() {
        return "BMSRealTimeDataBean{" +
                "id=" + id +
                ", timeStamp=" + timeStamp +
                ", timeDateDec=" + timeDateDec +
                ", bleMacAddress='" + bleMacAddress + '\'' +
                ", soc=" + soc +
                ", surplusCapacity=" + surplusCapacity +
                ", totalVoltage=" + totalVoltage +
                ", electricity=" + electricity +
                ", power=" + power +
                ", ceilingVoltage=" + ceilingVoltage +
                ", minimumVoltage=" + minimumVoltage +
                ", avgVoltage=" + avgVoltage +
                ", cycleIndex=" + cycleIndex +
                ", dropoutVoltage=" + dropoutVoltage +
                ", humidity=" + humidity +
                ", RatedChargingVoltage=" + RatedChargingVoltage +
                ", RatedChargingCurrent=" + RatedChargingCurrent +
                ", RatedDischargeCurrent=" + RatedDischargeCurrent +
                ", RatedDischargePower=" + RatedDischargePower +
                ", equilibriumStatus=" + equilibriumStatus +
                ", chargeSwitch=" + chargeSwitch +
                ", dischargeSwitch=" + dischargeSwitch +
                ", protectStatus=" + protectStatus +
                ", temperatures='" + temperatures + '\'' +
                ", voltageSeries='" + voltageSeries + '\'' +
                '}';
    }

    /**
     * Overload of setTimeDateDec taking the boxed type. A call with a Long resolves here and can
     * store null, while a primitive long argument resolves to the other overload.
     */
    public void setTimeDateDec(Long timeDateDec) {
        this.timeDateDec = timeDateDec;
    }

    /**
     * Shallow copy via Object.clone. Primitives are copied by value and the Long and String
     * references are shared, which is enough since those types are immutable. Returns null only if
     * cloning is refused, which cannot happen while the class implements Cloneable.
     */
    @Override
    public BMSRealTimeDataBean clone() {
        try {
            return (BMSRealTimeDataBean) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
