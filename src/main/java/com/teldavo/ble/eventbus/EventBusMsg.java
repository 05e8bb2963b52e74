package com.teldavo.ble.eventbus;

/**
 * Event posted on EventBus: a code (the socket request's msgType, 1001, 120, or an app event such
 * as 10001 for a lost Bluetooth link), text (usually the server's JSON reply) and optional raw
 * bytes.
 */
public class EventBusMsg {
    private int msgCode;
    private String msg;
    /**
     * May be null. The same array is shared with every subscriber, not copied.
     */
    private byte[] msgbyte;

    public EventBusMsg(int msgCode, String msg, byte[] msgbyte) {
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
