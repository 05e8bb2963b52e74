/*
 * Wraps the inuker BluetoothClient as one shared instance with fixed scan and connect settings. It
 * routes read, write, notify and indicate through one of two characteristic sets. setUUIDS picks
 * the set and stores it in instance fields, so it must run before the data methods and applies to
 * every device this client talks to.
 */
package com.teldavo.ble.entity;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

/**
 * 单例模式实现蓝牙客户端
 */

public class BluetoothClientSingle extends BluetoothClient {
	private static BluetoothClientSingle instance;
	public static final UUID rwServiceUUID_1 = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID rwCharaUUID_1 = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID readCharaUUID_1 = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");



	//另一组读写的UUID

	public static final UUID rwServiceUUID_2 = UUID
			.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	public static final UUID rwCharaUUID_2 = UUID
			.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
	public static final UUID readCharaUUID_2 = UUID
			.fromString("0000ff01-0000-1000-8000-00805f9b34fb");


	/**
	 * Null until setUUIDS runs, so write, read, notify and indicate pass null UUIDs before that
	 * call.
	 */
	public UUID rwServiceUUID;
	public  UUID rwCharaUUID;
	public  UUID readCharaUUID;

	/**
	 * Scans for BLE devices for 3000 ms, two times per search call.
	 */
	private SearchRequest mSearchRequest = new SearchRequest.Builder()
			.searchBluetoothLeDevice(3000, 2).build();

	/**
	 * Connects with 2 retries and a 10000 ms timeout, and discovers services with 3 retries and a
	 * 4000 ms timeout.
	 */
	private BleConnectOptions mConOptions = new BleConnectOptions.Builder()
			.setConnectRetry(2).setConnectTimeout(10000)
			.setServiceDiscoverRetry(3).setServiceDiscoverTimeout(4000)
			.build();

	public BluetoothClientSingle(Context context) {
		super(context);
	}

	/**
	 * Only the first caller's context is used; later contexts are ignored once the instance
	 * exists.
	 */
	public static synchronized BluetoothClientSingle getInstance(
			Context context) {
		if (instance == null) {
			instance = new BluetoothClientSingle(context);
		}

		return instance;
	}

	@Override
	public void connect(String mac, BleConnectResponse response) {
		super.connect(mac, mConOptions, response);
	}



	/**
	 * A type of 1 picks the ffe0/ffe1 set, where reads and writes share one characteristic. Any
	 * other value picks ff00, which writes to ff02 and reads from ff01.
	 */
	public void setUUIDS(int type)
	{
		if (type == 1)
		{
			rwServiceUUID = rwServiceUUID_1;
			rwCharaUUID = rwCharaUUID_1;
			readCharaUUID = readCharaUUID_1;
		}
		else
		{
			rwServiceUUID = rwServiceUUID_2;
			rwCharaUUID = rwCharaUUID_2;
			readCharaUUID = readCharaUUID_2;
		}
	}

	public void search(SearchResponse searchResponse) {
		super.search(mSearchRequest, searchResponse);
	}

	public void write(String mac, byte[] value, BleWriteResponse response) {
		super.write(mac, rwServiceUUID, rwCharaUUID, value, response);
	}

	public void read(String mac, BleReadResponse response) {
		super.read(mac, rwServiceUUID, readCharaUUID, response);
	}

	public void notify(String mac, BleNotifyResponse response) {
		super.notify(mac, rwServiceUUID, readCharaUUID, response);
	}

	public void indicate(String mac, BleNotifyResponse response) {
		super.indicate(mac, rwServiceUUID, readCharaUUID, response);
	}
}
