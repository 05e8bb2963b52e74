/*
 * Process-wide Application object. On creation it publishes itself as a static singleton, sets up
 * preferences, the debug flag and the crash handler, configures the BLE manager, and registers a
 * receiver for connectivity changes. Whenever a usable network appears, the receiver asks
 * NettyClient to connect and shows a toast naming the network type; otherwise it shows a
 * disconnect message. Other classes reach the object through getInstance, which is only non-null
 * once onCreate has run.
 */
package com.teldavo.ble.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.umeng.analytics.MobclickAgent;
import com.teldavo.ble.R;
import com.teldavo.ble.socket.NettyClient;
import com.teldavo.ble.util.CrashHandler;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SPUtils;

public class XXApplication extends Application {
    private static final String TAG = "XXApplication";


    private static XXApplication APP_INSTANCE;
    private NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter intentFilter;


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before initApplication, because CrashHandler.instance receives
        // getInstance(), and AppConfig path lookups also go through it.
        APP_INSTANCE = this;
        initApplication(APP_INSTANCE);

        BleManager.getInstance().init(this);
        // Operations time out after 5000 ms, and a dropped connection is retried once with a 5000
        // ms interval.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);


    }

    public static XXApplication getInstance(){
        return APP_INSTANCE;
    }

    public String getLogPath(){
        LogUtils.v(TAG, "getLogPath()");
        return AppConfig.getLogPath();
    }

    public void onKillProcess(){
        MobclickAgent.onKillProcess(APP_INSTANCE);
    }

    /**
     * Returns null when the package manager lookup throws, so getVersionName and getVersionCode
     * both read from whatever this returns.
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
        }
        return pi;
    }

    /**
     * 获取版本名称
     */
    public String getVersionName(Context context) {
        return this.getPackageInfo(context).versionName;
    }

    /**
     * 获取版本号
     */
    public int getVersionCode(Context context) {
        return this.getPackageInfo(context).versionCode;
    }

    /**
     * Runs once from onCreate. initDB has an empty body, so only preferences, the logging flag and
     * the crash handler are set up here.
     */
    private void initApplication(Context context){
        SPUtils.init(getApplicationContext());
        AppConfig.onAppInit(context);
        initDB(context);//初始化数据库
        CrashHandler.instance(XXApplication.getInstance());
    }

    private void initDB(Context context){
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            // doConnect is called on every broadcast that reports an available network, including
            // repeats for the same network type. Only mobile and Wi-Fi get a toast; other types
            // connect without one.
            if (networkInfo != null && networkInfo.isAvailable()) {
                NettyClient.getInstance().doConnect();
                switch (networkInfo.getType()) {
                    //移动网络
                    case ConnectivityManager.TYPE_MOBILE:
                        Toast.makeText(context, "正在使用2G/3G/4G网络", Toast.LENGTH_SHORT).show();
                        break;
                    //wifi网络
                    case ConnectivityManager.TYPE_WIFI:
                        Toast.makeText(context, "正在使用wifi上网", Toast.LENGTH_SHORT).show();

                        break;

                }
            } else {
                Toast.makeText(context, getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
