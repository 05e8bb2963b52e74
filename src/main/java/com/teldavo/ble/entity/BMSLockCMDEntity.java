/*
 * Builds lock command 0xFB, whose payload is a decimal digit string converted by
 * HexConvert.intStrToBytes and set through setContent: the password length plus one, then the
 * password, then a state digit. Example: password "1234" gives "512342" with setLock and "512340"
 * with setUnlock. A password of nine or more characters makes the prefix two digits.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

/**
 * Commend 0xFB , read write command should both this
 * 充放电的锁与解锁
 */
public class BMSLockCMDEntity extends BMSCommandEntity {
    public static final char lockFlag = 0x2;
    public static final char unlockFlag = 0x0;
    private static final String TAG = BMSLockCMDEntity.class.getName();

    public static char cmd = 0xFB;
    public static int rwMode = BMSCommandEntity.WRITE_MODE;

    public static byte DISCHARGE = 0x00;
    public static byte CHARGE = 0x01;
    public static byte PREDISCHARGE = 0x02;

    public static byte OPEN = 0x00;

    public static byte[] cmdContent = new byte[]{};

    public char lockCmd;

    /**
     * Hides the inherited supportVersion field, so getVersion reports 0x14 here while the base
     * field stays 0x0A.
     */
    public int supportVersion = 0x14;

    public BMSLockCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public BMSLockCMDEntity(char cmd, byte[] cmdContent, int rwMode) {
        super(cmd, cmdContent, rwMode);
        // The instance's own fields take the values; the static defaults stay for the next
        // no-argument instance.
        super.cmd = cmd;
        setMode(rwMode);
        super.cmdContent = cmdContent;
    }

    /**
     * 充电与预充电上锁
     */
    public void setLock(String password) {
        int l = password.length() + 1;
        String cmd = l + password + "2";
        byte[] cmds = HexConvert.intStrToBytes(cmd);
        this.setContent(cmds);
        this.lockCmd = lockFlag;
    }

    /**
     * 解锁
     */
    public void setUnlock(String password) {
        int l = password.length() + 1;
        String cmd = l + password + "0";
        byte[] cmds = HexConvert.intStrToBytes(cmd);
        this.setContent(cmds);
        this.lockCmd = unlockFlag;
    }

    /**
     * 设置放电与充电的锁状态
     */
    public void setLockState(String password, boolean dch, boolean ch) {
        int l = password.length() + 1;
        // Charge is bit 1 and discharge is bit 0: both true gives 3, charge only gives 2 (the
        // setLock digit), discharge only gives 1, and neither gives 0 (the setUnlock digit).
        int v = ((ch ? 0x01 : 0x00) << 0x01) | ((dch ? 0x01 : 0x00) & 0xFF);
        String cmd = l + password + v;
        byte[] cmds = HexConvert.intStrToBytes(cmd);
        this.setContent(cmds);
        this.lockCmd = 0x0;
    }

    @Override
    public String getCmdApiString() {
        return this.getCmdBaseApiString();
    }

    @Override
    public int getVersion() {
        return supportVersion;
    }

    public char getLockCmd() {
        return lockCmd;
    }

    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }
}
