/*
 * Defines write-mode control command 0x0A, built with an empty payload, so the initial frame is
 * seven bytes and its checksum covers only the command and length (-10). The static two-byte
 * arrays are payloads that can be given to setContent to rebuild the frame for one control action.
 */
package com.teldavo.ble.entity;

public class BMSControlCMDEntity extends BMSCommandEntity {
    private static final char cmd = 0x0A;
    private static final int rwMode = BMSCommandEntity.WRITE_MODE;

    private static final byte[] cmdContent = new byte[]{};

    private static final String TAG = BMSControlCMDEntity.class.getName();
    public static byte[] resetCapacity = new byte[]{0x01, 0x00};
    public static byte[] clearRecord = new byte[]{0x02, 0x00};
    public static byte[] reboot = new byte[]{0x03, 0x00};
    public static byte[] clearProtection = new byte[]{0x04, 0x00};
    public static byte[] gotoSleep = new byte[]{0x05, 0x00};
    public static byte[] gotoDeepSleep = new byte[]{0x06, 0x00};
    public static byte[] openBalance = new byte[]{0x07, 0x00};


    public int cmdStart;

    public BMSControlCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }


    @Override
    public boolean formatParams(byte[] datas) {
        // Keeps the reply payload, without header, checksum or end byte, in returnContent.
        this.returnContent = this.getContent(datas);
        return true;
    }

}
