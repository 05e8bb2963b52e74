/*
 * Estimates remaining distance and hourly consumption from rolling sample windows. Callers feed
 * (mile, power) pairs through insertDataAndCal, which keeps up to 101 samples and recomputes
 * kmPowerUse, the power used per 1000 mile units; getRemaindKM then divides the usable capacity by
 * that rate. A separate window of up to 7 (time, ah) samples is recomputed on every insertTimeData
 * and yields timePowerUse.
 */
package com.teldavo.ble.util;

import java.util.ArrayList;
import java.util.HashMap;

public class RealTimeCalRemaindMile {
	private int powerUseDataNum = 100;
	private int minDataNum = 10;
	public double kmPowerUse = 0;
	public double timePowerUse = 0;
	public float mTotalMile;
	public float mTotalUse;
	private int insertDataCount = 0;
	private ArrayList<HashMap<String, Float>>
			powerUseList = new ArrayList<HashMap<String, Float>>();
	private ArrayList<HashMap<String, Float>>
			timePowerUseList = new ArrayList<HashMap<String, Float>>();
	public void insertData(float mile, float powerUse) {
		// The oldest sample is dropped only when the list already holds more than 100, so it can
		// reach 101 after the add. insertDataCount counts evictions, not inserts.
		if( powerUseList.size() > powerUseDataNum) {
			powerUseList.remove(0);
			insertDataCount ++;
		}
		HashMap<String, Float> map = new HashMap<String, Float>();
		map.put("mile", mile);
		map.put("power", powerUse);
		powerUseList.add(map);
	}
	
	public void insertDataAndCal(float mile, float powerUse) {
		insertData(mile, powerUse);
		// This recomputes on every insert while fewer than 30 samples are held, then only after
		// each 30 evictions.
		if( insertDataCount >= 30 // 30条补充数据结算
			|| powerUseList.size() < 30
			) {
			insertDataCount = 0;
			calKmPowerUse();
		}
	}
	
	public void calKmPowerUse() {
		float calKm = 0;
		float calPow = 0; 
		for (HashMap<String, Float> sample : powerUseList) {
			calKm += sample.get("mile");
			calPow += sample.get("power");
		}
		// When the summed distance is zero, the previous totals and rate are kept, which also
		// avoids dividing by zero.
		if(calKm == 0) return;
		mTotalMile = calKm;
		mTotalUse = calPow;
		// For example, 2000 mile units and 10 power give 10 / (2000/1000) = 5.
		kmPowerUse = calPow / (calKm/1000);
	}
	
	/**
	 * 计算剩余公里数
	 * @param remaindROSC 剩余容量
	 * @param offseRemaindROSC 纠正点剩余容量
	 * @return 剩余公里数
	 */
	public float getRemaindKM(float remaindROSC, float offseRemaindROSC) {
		// This returns 0 until a rate exists, and when nothing is left above the offset. For
		// example, (50 - 10) / 5 = 8.
		if (remaindROSC <= offseRemaindROSC
			|| kmPowerUse == 0
			) {
			return 0;
		}
		float kmData = (float) ((remaindROSC - offseRemaindROSC) / kmPowerUse);
		return kmData;
	}
	
	public int getPowerDataNum() {
		return powerUseList.size();
	}
	
	public boolean isUsePowerData() {
		return powerUseList.size() > minDataNum;
	}
	
	/********************* 每小时消耗功率 ***************************/
	public void insertTimeData(float time, float ah) {
		if(ah == 0) return;
		// Evicting before the add caps the window at 7 samples.
		if( timePowerUseList.size() > 6) {
			timePowerUseList.remove(0);
		}
		HashMap<String, Float> map = new HashMap<String, Float>();
		map.put("time", time);
		map.put("power", ah);
		timePowerUseList.add(map);
		calTimePowerUse();
	}
	
	public void calTimePowerUse() {
		float calTime = 0;
		float calPow = 0; 
		for (HashMap<String, Float> sample : timePowerUseList) {
			calTime += sample.get("time");
			calPow += sample.get("power");
		}
		if(calTime == 0) return;
		// For example, summed times of 1800 and power of 2 give 3600 * 2 / 1800 = 4.
		timePowerUse = 3600 * calPow / calTime;
	}
}
