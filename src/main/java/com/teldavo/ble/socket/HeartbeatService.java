/*
 * Runs a started service that logs a timer tick every 30 seconds, and on Android O and later keeps
 * itself in the foreground with a low-importance notification. onCreate and each onStartCommand
 * call createNotification, and onStartCommand also fires the first timer message. handleMessage
 * clears the queue and re-posts that message, so only one tick is ever pending. onDestroy removes
 * the notification and clears the queue. onBind returns null, so the service can only be started,
 * not bound.
 */
package com.teldavo.ble.socket;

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

import com.teldavo.ble.R;
import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.util.LogUtils;

/**
 * 后台服务
 */

public class HeartbeatService extends Service {
    /**
     * Created once, together with the channel, on the first createNotification call on O and
     * later; it stays null on older versions.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused by every later startForeground call.
     */
    private Notification notification;
    public static final int NOTIFICATION_ID = 102;
    public static final String CHANNEL_ID_STRING = "service_Heartbeat";
    private Context mContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.i("--socket:","===onCreate=心跳服务创建==");
        createNotification();
        mContext = this;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i("--socket:","===onStartCommand=心跳服务开启==");
        createNotification();
        if (timeHandler!=null) {
            // Each start command fires a tick at once; any tick already queued is dropped when
            // this one is handled.
            timeHandler.sendEmptyMessage(Constant_xx.MSG_SEND_HEART_BEAT);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void closeNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            // Passing true also removes the notification. This only runs when the manager exists,
            // which means O or later.
            stopForeground(true);
        }
    }

    private void createNotification() {
        // Below O no channel is made and startForeground is not called, so the service runs as a
        // plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING,
                        (this.getString(R.string.app_name)), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(mChannel);
            }
            if (notification == null) {
                notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING)
                        .setContentText(getResources().getString(R.string.app_name) + " Service")
                        .setSmallIcon(R.drawable.ic_xx_logo)
                        .build();
            }

            // Runs on every start command, so a service that is already running stays in the
            // foreground with the same notification.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == Constant_xx.MSG_SEND_HEART_BEAT) {
                LogUtils.i("--socket:","=service==定时发送心跳==");
                // Clearing before re-posting stops loops from stacking. For example, two start
                // commands queue two ticks; handling the first removes the second and leaves a
                // single 30-second delay.
                timeHandler.removeCallbacksAndMessages(null);
                timeHandler.sendEmptyMessageDelayed(Constant_xx.MSG_SEND_HEART_BEAT,30000);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeNotification();
        if (timeHandler!=null) {
            // Stops the tick loop so that no message arrives after the service is gone.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }
}
