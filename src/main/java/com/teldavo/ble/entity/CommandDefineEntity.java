/*
 * Names the one-byte codes for writable settings, grouped by the section comments into factory,
 * schematic, capacity, cell, protection and factory-info parameters. Each code is a char valued
 * from 0x00 to 0xD0, so it fits in a single byte. Several names share one code: both temperature
 * calibration names are 0xD0, SCReleaseTime equals HardTime, and the two hardware overcurrent
 * names are both 0x38. So a lookup from code back to name is not unique.
 */
package com.teldavo.ble.entity;

/**
 * Write command 写入命令定义
 */
public class CommandDefineEntity {
	//工厂模式
	public static final char Factory = (char)0x00;
	//LED显示时间设置
	public static final char led_disp_time_set = (char)0x31;
	//FET控制时间设置
	public static final char fet_ctrl_time_set = (char)0x30;
	//电压校准
	public static final char VoltageAdjust = (char)0xb0;
	//温度校准
	public static final char tempAdjust = (char)0xd0;
	//通讯关闭工厂模式
	public static final char CloseFactory = (char)0x01;

	////////////////////////////////////////////////////////////////////
	// 原理图参数
	//
	//功能配置
	public static final char FunctionConfig = (char)0x2D;
	//检流电阻
	public static final char SenseResistor = (char)0x2c;
	//NTC配置
	public static final char NtcConfig = (char)0x2E;



	////////////////////////////////////////////////////////////////////
	// 容量设置
	//
  public static final char SCReleaseTime = (char)0x39;
	//额定容量
	public static final char FCCCapacity   = (char)0x10;

	//循环总容量
	public static final char CycleCapacity = (char)0x11;

	//20%容量电量
	public static final char VoltageCap20   = (char)0x35;
	//40%容量电量
	public static final char VoltageCap40   = (char)0x34;
	//60%容量电量
	public static final char VoltageCap60   = (char)0x33;
	//80%容量电量
	public static final char VoltageCap80   = (char)0x32;

	//放电率
	public static final char DischargingRate = (char)0x14;
	//充电停止电压
	public static final char ChargeEndVol = (char)0x13;
	//满电保持电压
	public static final char FullChargeVol = (char)0x12;
	//循环次数
	public static final char CycleCount = (char)0x17;
	//充电时间
	public static final char ChargeTime = (char)0x40;

	////////////////////////////////////////////////////////////////////
	// 电芯参数设置
	//
	//静态电流校准
	public static final char CurrentStaticAdjust = (char)0xad;
	//充电电流校准
	public static final char CurrentChargeAdjust = (char)0xae;
	//放电电流校准
	public static final char CurrentDischargeAdjust = (char)0xaf;

	//硬件保护过流延时时间
	public static final char HardTime = (char)0x39;
	//硬件保护放电过流电流
	public static final char HardDsgOverCurrent = (char)0x38;
	//硬件保护充电过流电流
	public static final char HardChgOverCurrent = (char)0x38;
	//硬件保护过压阈值
	public static final char HardCellOverVoltage = (char)0x36;
	//硬件保护欠压阈值
	public static final char HardCellUnderVoltage = (char)0x37;
	//电芯均衡开启电压
	public static final char BalanceStartVoltage = (char)0x2A;
	//电芯均衡工作区间
	public static final char BalanceWindow = (char)0x2B;

	/**
	 * Cell voltage limits use codes 0x24 to 0x27: over-voltage, its release, under-voltage and its
	 * release.
	 */
	public static final char CellOverVoltage = (char)0x24;
	public static final char CellOVRelease = (char)0x25;
	public static final char CellUnderVoltage = (char)0x26;
	public static final char CellUVRelease = (char)0x27;
	/**
	 * The over- and under-voltage delays both map to 0x3d, so writing either one targets the same
	 * setting.
	 */
	public static final char CellOVDelay = (char)0x3d;
	public static final char CellUVDelay = (char)0x3d;

	/**
	 * Pack voltage limits repeat the cell pattern at 0x20 to 0x23.
	 */
	public static final char PackOverVoltage = (char)0x20;
	public static final char PackOVRelease = (char)0x21;
	public static final char PackUnderVoltage = (char)0x22;
	public static final char PackUVRelease = (char)0x23;
	/**
	 * Both pack delays share 0x3c.
	 */
	public static final char PackOVDelay = (char)0x3c;
	public static final char PackUVDelay = (char)0x3c;

	/**
	 * Charge temperature limits sit at 0x18 to 0x1B, with each release code one above its limit.
	 */
	public static final char ChgOverTemp = (char)0x18;
	/**
	 * The charge over- and low-temperature delays both use 0x3A.
	 */
	public static final char ChgOTDelay = (char)0x3A;
	public static final char ChgLowTemp = (char)0x1A;
	public static final char ChgUTDelay = (char)0x3A;
	public static final char ChgOTRelease = (char)0x19;
	public static final char ChgUTRelease = (char)0x1B;

	/**
	 * Discharge temperature limits mirror the charge ones at 0x1C to 0x1F.
	 */
	public static final char DisOverTemp = (char)0x1C;
	/**
	 * The discharge over- and low-temperature delays both use 0x3B.
	 */
	public static final char DsgOTDelay = (char)0x3B;
	public static final char DisLowTemp = (char)0x1E;
	public static final char DsgUTDelay = (char)0x3B;
	public static final char DsgOTRelease = (char)0x1D;
	public static final char DsgUTRelease = (char)0x1F;

	/**
	 * The current limits are 0x29 for discharge and 0x28 for charge.
	 */
	public static final char OverDisCurrent = (char)0x29;
	/**
	 * Each delay shares its code with the matching release delay: 0x3F for discharge and 0x3E for
	 * charge.
	 */
	public static final char DsgOCDelay = (char)0x3F;
	public static final char DsgOCRDelay = (char)0x3F;
	public static final char OverChargeCurrent = (char)0x28;
	public static final char ChgOCDelay = (char)0x3E;
	public static final char ChgOCRDelay = (char)0x3E;

	//模块号
	public static final char PackNum = (char)0x2F;

	//////////////////////////////////////////////////////////////////////
	// 出厂参数设置
	//生产日期
	public static final char ManufactureDate = (char)0x15;
	//序列号
	public static final char SerialNumber = (char)0x16;
	//电池厂商信息
	public static final char ManufacturerName = (char)0xA0;
	//蓝牙设备名称
	public static final char DeviceName = (char)0xA1;
	//电池条码信息
	public static final char BarCode = (char)0xA2;
	//温度校准
	public static final char TempAdjust = (char)0xD0;
}
