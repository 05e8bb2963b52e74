/*
 * Keeps a foreground service that polls a battery management system over Bluetooth and stores one
 * real-time snapshot per cycle. onStartCommand posts message 50000 at once. bleTimeHandler then
 * hands the base-info and cell-voltage commands to BluetoothUtil. baseInfoResponse fills a fresh
 * realTimeDataBean, and voltageResponse adds the voltage fields, inserts a copy and schedules the
 * next poll handleTime seconds later. onDestroy drops the notification, saves the last bean with
 * insertOrReplace and clears pending messages, which ends the polling chain.
 */
package com.teldavo.ble.db;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.BMSBaseInfoCMDEntity;
import com.teldavo.ble.entity.BMSBatteryVoltageCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.entity.KeyValEntity;
import com.teldavo.ble.entity.VoltageDataStruct;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SPUtils;

import java.util.ArrayList;

public class BMSRealTimeService extends Service {
    private static final String TAG = BMSRealTimeService.class.getName();

    private BMSRealTimeDataBean realTimeDataBean;
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSBatteryVoltageCMDEntity batteryVoltageCMDEntity;
    /**
     * Seconds between polls; both callbacks multiply it by 1000, so 60 becomes a 60000 ms delay.
     */
    private int handleTime = 60;
    private BMSRealTimeDataBean preBean;
    private Context mContext;
    public static int serials = 0;
    private NotificationManager notificationManager;
    private Notification notification;

    /**
     * The channel id and notification id are shared by createNotification and closeNotification,
     * so cancel removes the same notification that startForeground posted.
     */
    public static final String CHANNEL_ID_STRING = "service_bms";
    public static final int  NOTIFICATION_ID= 103;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called again from onStartCommand; after the first call the manager and notification
        // already exist, so a repeat call only re-runs startForeground.
        createNotification();
        mContext = this;

        this.baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        this.batteryVoltageCMDEntity = new BMSBatteryVoltageCMDEntity();
        // The callbacks are attached to these two entity instances, and the handler sends the same
        // instances, so replies come back to baseInfoResponse and voltageResponse.
        this.baseInfoCMDEntity.setCmdResponse(this.baseInfoResponse);
        this.batteryVoltageCMDEntity.setCmdResponse(this.voltageResponse);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i("--sql--handler:", "===定时刷新==000==");
        createNotification();
        if (bleTimeHandler != null){
            // A delay of 0 runs the first poll at once, and the handler only acts when what equals
            // this 50000.
            bleTimeHandler.sendEmptyMessageDelayed(50000, 0);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 关闭通知
     */
    private void closeNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            // This runs only when the manager was created, which happens only on API level 26 and
            // above, the same case in which startForeground was called.
            stopForeground(true);
        }
    }

    /**
     * 创建通知
     */
    private void createNotification() {
        // Below API level 26 nothing is done, so the service then runs with no channel and no
        // foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null){
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(mChannel);
            }

            if (notification == null){
                notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING)
                        .setContentText(getResources().getString(R.string.app_name)+" Service")
                        .setSmallIcon(R.drawable.ic_xx_logo)
                        .build();
            }

            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeNotification();

        if (realTimeDataBean != null) {
            // realTimeDataBean is still null if no base-info reply ever succeeded, and then
            // nothing is saved here.
            BMSRealTimeController.getInstance(getApplicationContext()).insertOrReplace(realTimeDataBean);
        }

        if (bleTimeHandler != null) {
            // Without this, the next delayed 50000 would keep firing and sending commands after
            // the service is gone.
            bleTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isLogin() {
        String tokenStr = SPUtils.getInstance().getString("sp_key_user_token");
        if (TextUtils.isEmpty(tokenStr)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each value is followed by a comma, the last one included, so voltages 3.31 and 3.29 give
     * "3.31,3.29,", and an empty list gives "".
     */
    public String getVoltagesStr(ArrayList<VoltageDataStruct> voltages) {
        StringBuilder volStr = new StringBuilder();
        for (int i = 0; i < voltages.size(); i++) {
            volStr.append(Float.toString(voltages.get(i).voltage));
            if (i <= voltages.size() - 1) {
                volStr.append(",");
            }
        }

        return volStr.toString();
    }

    /**
     * Joins the val of each entry in the same trailing-comma form as getVoltagesStr.
     */
    private String getTempStr(ArrayList<KeyValEntity> temps) {
        StringBuilder tempStr = new StringBuilder();
        for (int i = 0; i < temps.size(); i++) {
            tempStr.append(temps.get(i).val.toString());
            if (i <= temps.size() - 1) {
                tempStr.append(",");
            }
        }

        return tempStr.toString();
    }


    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * service.
     */
    Handler bleTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clears every other queued message first, so a 50000 posted by onStartCommand while a
            // delayed one is waiting does not start a second poll cycle.
            this.removeCallbacksAndMessages(null);
            LogUtils.i(TAG, "===定时存储数据==000==");
            if (msg.what == 50000) {
                // Base info is sent before voltages because the voltage reply writes into the bean
                // that the base-info reply creates.
                BluetoothUtil.getInstance().send(baseInfoCMDEntity);
                BluetoothUtil.getInstance().send(batteryVoltageCMDEntity);
            }
        }
    };

    private ICMDResponse baseInfoResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            if (status == BMSCommandEntity.RESPONSE_SUCCESS) {
                baseInfoCMDEntity = (BMSBaseInfoCMDEntity) cmdEntity;

                // A new bean is built on every successful reply, so no field carries over from the
                // previous cycle.
                realTimeDataBean = new BMSRealTimeDataBean();
                realTimeDataBean.setBleMacAddress(BluetoothUtil.getInstance().getBleDevice().getMac());
                realTimeDataBean.setSurplusCapacity(baseInfoCMDEntity.remaindPower);
                realTimeDataBean.setTotalVoltage(baseInfoCMDEntity.totalVoltage);
                realTimeDataBean.setElectricity(baseInfoCMDEntity.current);
                realTimeDataBean.setCycleIndex(baseInfoCMDEntity.cycleTimes);
                // The average cell voltage is total divided by series count; for example 52.8 / 16
                // = 3.3.
                realTimeDataBean.setAvgVoltage(baseInfoCMDEntity.totalVoltage / baseInfoCMDEntity.serial);
                // Power is voltage times current; for example 52.8 × 10 = 528.
                realTimeDataBean.setPower(baseInfoCMDEntity.totalVoltage * baseInfoCMDEntity.current);
                realTimeDataBean.setSoc(baseInfoCMDEntity.RSOC);
                realTimeDataBean.setChargeSwitch((baseInfoCMDEntity.chargeSwithOnOff) ? 1 : 0);
                realTimeDataBean.setDischargeSwitch((baseInfoCMDEntity.outputSwitchOnOff) ? 1 : 0);
                realTimeDataBean.setTemperatures(getTempStr(baseInfoCMDEntity.tempList));
            }
        }

        // A failed base-info reply leaves the previous realTimeDataBean in place, so the following
        // voltage reply updates and inserts that older bean.
        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {

        }
    };

    private ICMDResponse voltageResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmdEntity, int status) {
            // The next poll is scheduled before the status is checked, so any voltage reply,
            // successful or not, keeps the cycle going.
            bleTimeHandler.sendEmptyMessageDelayed(50000, handleTime * 1000);
            // A row needs a base-info success earlier in the run; until one has come,
            // realTimeDataBean is null and the reply is skipped (a throw here would reach fail()
            // and schedule a second poll).
            if (status == BMSCommandEntity.RESPONSE_SUCCESS && realTimeDataBean != null) {
                BMSBatteryVoltageCMDEntity voltageEntity = (BMSBatteryVoltageCMDEntity) cmdEntity;

                realTimeDataBean.setCeilingVoltage(voltageEntity.maxVoltage);
                realTimeDataBean.setMinimumVoltage(voltageEntity.minVoltage);
                realTimeDataBean.setVoltageSeries(getVoltagesStr(voltageEntity.getVoltageList()));
                Log.i(TAG, "insert data:" + realTimeDataBean.getVoltageSeries() + "   temp:" + realTimeDataBean.getTemperatures());

                // The id is cleared before each insert, so every cycle's row is written as a new
                // record.
                realTimeDataBean.setId(null);
                preBean = realTimeDataBean;
                // A clone is inserted, so the next cycle's changes to realTimeDataBean, and the
                // insertOrReplace in onDestroy, do not touch the inserted object.
                BMSRealTimeController.getInstance(getApplicationContext()).insert(realTimeDataBean.clone());
            }
        }

        @Override
        public void fail(BMSCommandEntity cmdEntity, int status) {
            // A failed voltage read also reschedules, so polling continues through failures.
            bleTimeHandler.sendEmptyMessageDelayed(50000, handleTime * 1000);
        }
    };

}
