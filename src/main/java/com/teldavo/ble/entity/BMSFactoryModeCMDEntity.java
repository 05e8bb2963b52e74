/*
 * Defines write-mode command CommandDefineEntity.Factory with a fixed two-byte payload, and
 * formatParams accepts any reply unparsed. It also carries nextMsg, an int stored by setNextMsg
 * and returned by getNextMsg that the class itself never reads.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

public class BMSFactoryModeCMDEntity extends BMSCommandEntity {

    private static final char cmd = CommandDefineEntity.Factory;
    private static final int rwMode = BMSCommandEntity.WRITE_MODE;
    private static final String content = "56 78";
    private static final String TAG = BMSFactoryModeCMDEntity.class.getName();
    private int nextMsg;

    public BMSFactoryModeCMDEntity() {
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);

    }


    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }

    public void setNextMsg(int msg) {
        nextMsg = msg;
    }

    public int getNextMsg() {
        return nextMsg;
    }


}
