/*
 * Keeps app settings and per-device values in one private SharedPreferences file named
 * ConnectedDevices, through static getter and setter pairs that each open that file by name.
 * Global settings use fixed keys. Per-device values use the given btMac followed by a suffix such
 * as _passwd, so each device keeps its own copy. Setters save with commit(), which writes on the
 * calling thread before it returns. Getters never write; when a key is absent they return a fixed
 * default, so these defaults decide what callers see on first run or for a device never seen
 * before.
 */
package com.teldavo.ble.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashSet;
import java.util.Set;

public class ConfigUtil {

    public static String TAG = ConfigUtil.class.getName();

    /**
     * Returns null until saveLastConnectedDevice has stored a value.
     */
    public static String getLastConnectedDevice(Context context){
        return context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE)
                .getString("LastConnectedDevice", null);
    }

    public static void saveLastConnectedDevice(Context context, String device){
        Editor e = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE).edit();
        // Putting null removes the key, so getLastConnectedDevice goes back to returning null.
        e.putString("LastConnectedDevice", device);
        e.commit();
    }

    /**
     * Reads false until saveGaugeShow runs; that setter writes its isShowSpeed argument to this
     * same gaugeShow key.
     */
    public static boolean getGaugeShow(Context context){
        return context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE).getBoolean("gaugeShow", false);
    }

    public static void saveGaugeShow(Context context, boolean isShowSpeed){
        Editor e = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE).edit();
        e.putBoolean("gaugeShow", isShowSpeed);
        e.commit();
    }

    /**
     * Returns null, not an empty set, when setConnectedDevice has never stored anything, so
     * callers need a null check before iterating.
     */
    public static Set<String> getConnectedDevices(Context context){
        return context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE).getStringSet("connectedDevices",null);

    }

    /**
     * Adds the UUID only if it is not already present, so a duplicate call writes nothing. The set
     * read from preferences must not be modified, so a copy with the UUID added is stored.
     */
    public static void setConnectedDevice(Context context, String deviceUUID) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        Set<String> UUIDS = sharedPreferences.getStringSet("connectedDevices", null);
        // On the first call no set is stored yet, so the UUID becomes the only member of a new
        // set.
        if (UUIDS == null) {
            UUIDS = new HashSet<String>();
        }
        if (UUIDS.contains(deviceUUID)) {
            return;
        }
        UUIDS = new HashSet<String>(UUIDS);
        UUIDS.add(deviceUUID);
        editor.putStringSet("connectedDevices", UUIDS);
        editor.commit();
    }

    /**
     * Any int is stored as given; no range is checked here, and getMaxSpeed reads 60 until this
     * has run.
     */
    public static void setMaxSpeed(Context context, int speed){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putInt("maxSpeed", speed);
        editor.commit();
    }

    public static int getMaxSpeed(Context context){
        return context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE)
                .getInt("maxSpeed",60);
    }

    /**
     * getDashboardType reads 1 until a type has been stored here.
     */
    public static void setDashboardType(Context context, int type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putInt("dashboardType", type);
        editor.commit();
    }

    public static int getDashboardType(Context context) {
        return context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE)
                .getInt("dashboardType", 1);
    }

    /**
     * The key is btMac plus _passwd, so each device has its own entry. A null btMac is turned into
     * the text null by string concatenation, so every such call shares the key null_passwd.
     */
    public static void setLockPasswd(Context context, String btMac, String passwd){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString(btMac + "_passwd", passwd);
        editor.commit();
    }

    /**
     * Falls back to a fixed default string when nothing was saved under this btMac.
     */
    public static String getLockPasswd(Context context, String btMac){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getString(btMac + "_passwd", "000000");
    }

    /**
     * The argument is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed for putBoolean.
     */
    public static void setAutoUnlock(Context context, Boolean autoUnLock){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("autoUnlock", autoUnLock);
        editor.commit();
    }

    /**
     * Reads true when the key is absent. The result is autoboxed from a primitive, so it is never
     * null.
     */
    public static Boolean getAutoUnlock(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("autoUnlock", true);
    }

    /**
     * Stored per device under btMac plus _chargeTime; getChargeTime reads 0 for a device that has
     * no entry.
     */
    public static void setChargeTime(Context context, String btMac, int chargeTime){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putInt(btMac + "_chargeTime", chargeTime);
        editor.commit();
    }

    public static int getChargeTime(Context context, String btMac){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getInt(btMac + "_chargeTime", 0);
    }

    /**
     * The key holds both device and index. For btMac M and index 2 it is M_tempController_2, so
     * each device keeps a separate name for every index, and any int is accepted as the index.
     */
    public static void setTempName(Context context, String btMac, int index, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString(btMac + "_tempController_" + index, name);
        editor.commit();
    }

    /**
     * Returns an empty string, not null, when no name was saved for that device and index.
     */
    public static String getTempName(Context context, String btMac, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getString(btMac + "_tempController_" + index, "");
    }

    /**
     * One int per device; each call replaces the value stored before, and getShowTemp reads 0
     * until the first call.
     */
    public static void setShowTemp(Context context, String btMac, int index) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putInt(btMac + "_showTemp", index);
        editor.commit();
    }

    public static int getShowTemp(Context context, String btMac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getInt(btMac + "_showTemp", 0);
    }

    public static void setOpenGps(Context context, int isOpen) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putInt("openGps_1", isOpen);
        editor.commit();
    }

    /**
     * Returns -1 while openGps_1 is absent, which lets callers tell the never-stored case apart
     * from any value other than -1 stored by setOpenGps.
     */
    public static int getOpenGps(Context context) {
        return context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE)
                .getInt("openGps_1",-1);
    }

    /**
     * getRecordPath reads true until this stores a value, so the path flag starts on.
     */
    public static void setRecordPath(Context context, boolean recordPath) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("recordPath", recordPath);
        editor.commit();
    }

    public static Boolean getRecordPath(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("recordPath", true);
    }

    /**
     * getBoardSleep reads false until this stores a value.
     */
    public static void setBoardSleep(Context context, boolean boardSleep) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("boardSleep", boardSleep);
        editor.commit();
    }

    public static Boolean getBoardSleep(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("boardSleep", false);
    }

    /**
     * _totalMile and _curMoveMile are separate per-device float keys, and both read 0 until set.
     */
    public static float getTotalMile(Context context, String btMac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getFloat(btMac + "_totalMile", 0);
    }

    public static void setTotalMile(Context context, String btMac, float totalMile) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putFloat(btMac + "_totalMile", totalMile);
        editor.commit();
    }

    public static float getCurMoveMile(Context context, String btMac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getFloat(btMac + "_curMoveMile", 0);
    }

    public static void setCurMoveMile(Context context, String btMac, float curMoveMile) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putFloat(btMac + "_curMoveMile", curMoveMile);
        editor.commit();
    }

    /**
     * _startMoveTime and _movePauseTime are per-device longs that read 0 until set; this class
     * only stores them and does no arithmetic on them.
     */
    public static long getStartMoveTime(Context context, String btMac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getLong(btMac + "_startMoveTime", 0);
    }

    public static void setStartMoveTime(Context context, String btMac, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putLong(btMac + "_startMoveTime", time);
        editor.commit();
    }

    public static long getMovePauseTime(Context context, String btMac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getLong(btMac + "_movePauseTime", 0);
    }

    public static void setMovePauseTime(Context context, String btMac, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putLong(btMac + "_movePauseTime", time);
        editor.commit();
    }

    /**
     * Returns an empty string when no manufacturer was saved for this device.
     */
    public static String getPackManufacturer(Context context, String btMac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getString(btMac + "_packManufacturer", "");
    }

    public static void setPackManufacturer(Context context, String btMac, String manufacturer) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString(btMac + "_packManufacturer", manufacturer);
        editor.commit();
    }

    /**
     * Global flag, not keyed by device; reads true until setCalCapacityOffset stores a value.
     */
    public static Boolean getCalCapacityOffset(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("calCapacityOffset", true);
    }

    public static void setCalCapacityOffset(Context context, boolean iscal){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("calCapacityOffset", iscal);
        editor.commit();
    }
    /**
     * Global float, shared by every device, that reads 0.0f until set.
     */
    public static float getConfigCapacityOffset(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getFloat("configCapacityOffset", 0.0f);
    }

    public static void setConfigCapacityOffset(Context context,float offset){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putFloat("configCapacityOffset", offset);
        editor.commit();
    }

    /**
     * The boxed Boolean argument is unboxed for putBoolean, so null throws NullPointerException.
     */
    public static void setInitDevice(Context context,String btMac, Boolean isInit){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(btMac + "_initDevice", isInit);
        editor.commit();
    }

    /**
     * Reads false for a device that has never been marked, so each new btMac starts uninitialised.
     */
    public static Boolean getInitDevice(Context context, String btMac){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean(btMac + "_initDevice", false);
    }

    /**
     * Stored as a float under btMac plus _poweruser, and getPowerUse reads that same key.
     */
    public static void setPowerUse(Context context,String btMac, float powerUse){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putFloat(btMac + "_poweruser", powerUse);
        editor.commit();
    }

    /**
     * The stored float is widened to double, so the result keeps only float precision. For
     * example, 0.1f comes back as about 0.10000000149.
     */
    public static double getPowerUse(Context context, String btMac){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getFloat(btMac + "_poweruser", 0f);
    }

    /**
     * cellOV and cellUV are per-device floats stored as given; nothing here compares the two
     * values.
     */
    public static void setCellOV(Context context, String btMac, float ov) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putFloat(btMac + "_cellOV", ov);
        editor.commit();
    }

    /**
     * Reads 4.2f when no value was stored for this device.
     */
    public static float getCellOV(Context context, String btMac){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getFloat(btMac + "_cellOV", 4.2f);
    }

    public static void setCellUV(Context context, String btMac, float uv) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putFloat(btMac + "_cellUV", uv);
        editor.commit();
    }

    /**
     * Reads 2.75f when no value was stored for this device.
     */
    public static float getCellUV(Context context, String btMac){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ConnectedDevices", Activity.MODE_PRIVATE);
        return sharedPreferences.getFloat(btMac + "_cellUV", 2.75f);
    }

}
