/*
 * Derives cache folder paths under the storage root that SdcardUtil reports for the running
 * XXApplication, and passes the fixed debug flag to LogUtils. Every path getter first refreshes
 * CACHE_APP through initAppPath, then appends its own subfolder.
 */
package com.teldavo.ble.app;

import android.content.Context;

import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.SdcardUtil;

public class AppConfig {
    private static boolean DEBUG = true;

    private static String CACHE_APP;

    /**
     * When no root is found, CACHE_APP keeps whatever it held before. Only a null on the very
     * first lookup makes the path getters return null.
     */
    private static void initAppPath() {
        String appPath = SdcardUtil.getAppPath(XXApplication.getInstance());//定义路径
        if (appPath == null) {
            return;
        }
        CACHE_APP = appPath + "/cache/";
    }

    public static String getLogPath() {
        initAppPath();
        if (CACHE_APP == null){
            return null;
        }
        String LOGFOLDER = CACHE_APP + "log/";//日志路径
        return  LOGFOLDER;
    }

    public static String getImagePath() {
        initAppPath();
        if (CACHE_APP == null){
            return null;
        }
        String IMAGESFOLDER = CACHE_APP + ".image/";//图片路径
        return  IMAGESFOLDER;
    }

    public static String getDataPath() {
        initAppPath();
        if (CACHE_APP == null){
            return null;
        }
        String DATASFOLDER = CACHE_APP + ".data/";//数据文件路径
        return DATASFOLDER;
    }

    public static void onAppInit(Context context){
        LogUtils.setDebug(DEBUG);
    }

    public static boolean isDebug(){
        return DEBUG;
    }
}
