/*
 * Defines write-mode command 0x09 with a fixed payload given as a hex string; the frame is built
 * once in the constructor, and formatParams accepts any reply without parsing it.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

public class BMSClearPasswdCMDEntity extends BMSCommandEntity {

    private static final char cmd = 0x09;
    private static final int rwMode = BMSCommandEntity.WRITE_MODE;
    private static final String content = "06 4A 31 42 32 44 34";
    private static final String TAG = BMSClearPasswdCMDEntity.class.getName();

    public BMSClearPasswdCMDEntity() {
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);

    }


    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }
}
