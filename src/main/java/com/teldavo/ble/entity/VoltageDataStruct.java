/*
 * Public-field record for one battery; voltageLevel starts at VOL_NORMAL and holds one of the
 * three VOL_ codes.
 */
package com.teldavo.ble.entity;

/**
 * 一个电池对应的相关信息的数据结构
 *
 */
public class VoltageDataStruct {

    public static final char VOL_HIGHEST = 2;
    public static final char VOL_LOWEST = 1;
    public static final char VOL_NORMAL = 0;

    public float voltage;// 电池电压
    public boolean isBalance;// 电池是否在均衡
    public char voltageLevel = VOL_NORMAL;// 电池电压等级[1:最低，2:最高，0:正常]
    public int serial;
}
