/*
 * Mutable holder for one socket request: command code, message type, JSON text payload, the
 * transaction number used as its key in NettyClient's request table, and a slot for the parsed
 * reply. No setter validates its input.
 */
package com.teldavo.ble.socket;

import org.json.JSONObject;

public class PkgDataBean {
    private int cmd;
    private String data;
    /**
     * A byte, so it only holds values from -128 to 127.
     */
    private byte dataLength;
    private int msgType;
    private JSONObject response;
    private String txnNo;

    public JSONObject getResponse() {
        return response;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setCmd(int cmd){
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData(){
        return data;
    }

    public void setDataLength(byte length){
        dataLength = length;
    }

    public byte getDataLength() {
        return dataLength;
    }

    public String getTxnNo() {
        return txnNo;
    }

    public void setTxnNo(String txnNo) {
        this.txnNo = txnNo;
    }
}
