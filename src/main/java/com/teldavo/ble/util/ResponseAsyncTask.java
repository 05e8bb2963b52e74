/*
 * Runs on a background thread and reports one raw response to each command entity's callback. With
 * no bytes, each entity gets status -2 and a fail(-2) call if it has a callback. Otherwise the
 * bytes are stored and a success status is parsed with formatParams before success() is called,
 * while other statuses go to fail() as they are. Callbacks run on the worker thread, since
 * onPostExecute does nothing.
 */
package com.teldavo.ble.util;

import android.os.AsyncTask;

import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.ICMDResponse;

import java.util.ArrayList;

class ResponseAsyncTask extends AsyncTask<Void, Void, Void>{
	private final String TAG = ResponseAsyncTask.class.getSimpleName();
    private BluetoothUtil bluetoothUtil;
    private ArrayList<BMSCommandEntity> mEntities;
    private byte[] resContents;
    public ResponseAsyncTask(byte[] content, ArrayList<BMSCommandEntity> entities, BluetoothUtil bluetoothUtil) {
    	this.bluetoothUtil = bluetoothUtil;
    	this.resContents = content;
    	this.mEntities = entities;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			for (BMSCommandEntity entity : mEntities) {
				ICMDResponse response = entity.getCMDResponse();
				if (resContents == null) {
					entity.setResponseStatus(-2);
					entity.setResponseSrcDatas(null);
					if(response == null) {
						continue;
					}
					response.fail(entity, -2);
					continue;
				}
				entity.setResponseSrcDatas(resContents);
				if (entity.getResponseStatus() == BMSCommandEntity.RESPONSE_SUCCESS) {
					try {
						entity.formatParams(resContents);
						response.success(entity, entity.getResponseStatus());
					} catch (Exception e) {
						// A parse failure is reported as status -3, apart from the entity's own
						// status codes.
						response.fail(entity, -3);
					}
				}else {
					response.fail(entity, entity.getResponseStatus());
				}
			}
		}catch(NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	}
}
