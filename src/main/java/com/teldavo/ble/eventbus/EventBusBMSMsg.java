package com.teldavo.ble.eventbus;

/**
 * Event posted on EventBus for the battery screens (NowFragment, ParamsFragment): a code, text
 * (JSON) and optional raw BMS bytes.
 */
public class EventBusBMSMsg {
    private int msgCode;
    private String msg;
    /**
     * May be null when only text is carried. The getter returns this same array, so a change by
     * one subscriber is seen by all.
     */
    private byte[] msgbyte;

    public EventBusBMSMsg(int msgCode, String msg, byte[] msgbyte) {
        this.msgCode = msgCode;
        this.msg = msg;
        this.msgbyte = msgbyte;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public String getMsg() {
        return msg;
    }

    public byte[] getMsgbyte() {
        return msgbyte;
    }
}
