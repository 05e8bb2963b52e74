/*
 * Sends a write-mode command that switches balancing on or off: openBalance sends payload "01" and
 * closeBalance "00", each through setContent. The no-argument constructor uses the static
 * defaults. The three-argument one also assigns the inherited command, mode and content fields
 * directly. Replies are not parsed, and getVersion reports supportVersion.
 */
package com.teldavo.ble.entity;

import android.util.Log;

import com.teldavo.ble.util.HexConvert;

public class BMSBalanceCMDEntity extends BMSCommandEntity {

    private final static String TAG = BMSBalanceCMDEntity.class.getName();

    /**
     * Defaults for the no-argument constructor; the three-argument one leaves them as they are.
     */
    public static char cmd = 0Xf4;
    public static int rwMode = BMSCommandEntity.WRITE_MODE;
    public static byte[] cmdContent = new byte[0];
    public char lockCmd;
    public int supportVersion = 0x1b;// 支持的主板版本号

    public BMSBalanceCMDEntity () {
        super(cmd,cmdContent,rwMode);
    }
    /**
     * After the super call, cmd, mode and content are assigned again to the inherited fields, so
     * they hold these values whatever the super constructor did with them.
     */
    public BMSBalanceCMDEntity (char specCmd, byte[] con, int mode) {
        super(specCmd,con,mode);
        super.cmd = specCmd;
        setMode(mode);
        super.cmdContent = con;
    }

    public void openBalance(){
        String balanceCmd = "01";
        byte[]  byteCon = HexConvert.intStrToBytes(balanceCmd);
        Log.i(TAG,HexConvert.byte2HexStr(byteCon,byteCon.length));
        setContent(byteCon);
    }

    public void closeBalance(){
        String balanceCmd = "00";
        byte[]  byteCon = HexConvert.intStrToBytes(balanceCmd);
        Log.i(TAG,HexConvert.byte2HexStr(byteCon,byteCon.length));
        setContent(byteCon);
    }

    @Override
    public String getCmdApiString(){
        return getCmdBaseApiString();
    }

    public char getLockCmd(){
        return lockCmd;
    }
   @Override
    public boolean formatParams(byte[] returnData) {
        // Any reply counts as success; nothing is read from it.
        return true;
    }
    @Override
    public int getVersion(){
        return supportVersion;
    }
}
