/*
 * Wraps a ready-made hex command string for pass-through. The constructor decodes it, takes the
 * command code from byte 2 and the mode from byte 1, and keeps the data area as content.
 * formatParams stores the raw reply as hex without spaces in responseStr and returns false.
 * getCmdAction returns this class's own action string.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

public class BMSTransferCMDEntity extends BMSCommandEntity {

    public String cmdStr;
    private String txnNo;
    private String responseStr;
    private final static String TAG  = BMSTransferCMDEntity.class.getName();


    public String getTxnNo() {
        return txnNo;
    }

    public void setTxnNo(String txnNo) {
        this.txnNo = txnNo;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }

    public BMSTransferCMDEntity(String cmdStr) {
        // The string must decode to at least three bytes, since bytes 1 and 2 are read below.
        byte[] command = HexConvert.hexStr2Bytes(cmdStr);
        byte[] contents = getContent(command);
        cmd = (char) command[2];
        setContent(contents);
        setMode(command[1]);
    }

    @Override
    public boolean formatParams(byte[] datas) {
        //格式原样
        responseStr = HexConvert.byte2HexStr(datas, datas.length).replaceAll(" ", "");
        return false;
    }

    @Override
    public String getCmdAction() {
        return "com.jiabaida.teldavo.ble.batchCMD";

    }
}
