/*
 * Builds write command 0xE1 for lock control. Each setter fills the content through
 * CommonUtil.charToByteArray and sets the inherited lockCmd field. formatParams accepts any reply
 * without parsing it.
 */
package com.teldavo.ble.entity;

import android.util.Log;

import com.teldavo.ble.util.CommonUtil;

public class BMSLockOldCMDEntity extends BMSLockCMDEntity {

    private static final String TAG = BMSLockOldCMDEntity.class.getName();

    public static char cmd = 0xE1;
    public static int rwMode = BMSCommandEntity.WRITE_MODE;
    public static byte[] cmdContent = new byte[0];
    /**
     * Returned by getVersion. It is an instance field, while cmd, rwMode and cmdContent are static
     * and shared by all instances.
     */
    public int supportVersion = 13;


    public BMSLockOldCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public void setLock(String pwd) {

        setContent(CommonUtil.charToByteArray(0x02));
        //锁
        lockCmd = lockFlag;

    }

    public void setUnlock(String pwd) {
        setContent(CommonUtil.charToByteArray(0x00));
        //设为0当作开锁
        lockCmd = unlockFlag;
    }

    public void setLockState(String passwd, boolean discharge, boolean charge) {

        Log.i(TAG, "DD 5A E1 discharge:" + discharge + "   charge:" + charge);
        // Shifts bind tighter than & and |, so this is charge in bit 0 OR (discharge << 1) in bit
        // 1. With discharge=true and charge=false, 0 | 2 gives 2; with both true it gives 3.
        int flag = (charge ? 1 : 0)
                & 0xFF
                | (discharge ? 1 : 0)
                << 1;

        setContent(CommonUtil.charToByteArray(flag));
        // Unlike setLock and setUnlock, this sets lockCmd to 0x00 instead of lockFlag or
        // unlockFlag.
        lockCmd = 0x00;
    }

    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }

    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }

    @Override
    public int getVersion() {
        return supportVersion;
    }
}
