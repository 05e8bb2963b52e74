/*
 * Builds write command 0xFB carrying two content bytes, set through setContent(s, t). The public
 * byte constants DISCHARGE, CHARGE, PREDISCHARGE, OPEN and CLOSE are the values passed to it.
 */
package com.teldavo.ble.entity;

public class BMSSwitchCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSSwitchCMDEntity.class.getName();

    /**
     * These statics are public and not final, so reassigning one affects every instance built
     * afterwards.
     */
    public static char cmd = 0xFB;
    public static int rwMode = BMSCommandEntity.WRITE_MODE;
    public static byte DISCHARGE = 0x00;
    public static byte CHARGE = 0x01;
    public static byte PREDISCHARGE = 0x02;
    public static byte OPEN = 0;
    public static byte CLOSE = 1;
    public static byte[] cmdContent = new byte[0];


    public int supportVersion = 20;


    public BMSSwitchCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }


    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }


    /**
     * s comes first, then t. For example, setContent(CHARGE, CLOSE) gives {0x01, 0x01}.
     */
    public void setContent(byte s, byte t) {
        setContent(new byte[]{s, t});
    }

    @Override
    public int getVersion() {
        return supportVersion;
    }
}
