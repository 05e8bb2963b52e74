/*
 * Builds and checks the byte frames exchanged with the Bluetooth device. A subclass supplies the
 * command code, payload and read/write mode, and calCmdApi wraps them as start byte, mode,
 * command, length, payload, two checksum bytes and end byte. setMode and setContent both rebuild
 * cmdApi and cmdApiString, so the two stay in step with the fields. Replies are checked by
 * checkSum(byte[]), stripped by getContent and decoded by each subclass's formatParams, while each
 * instance also keeps its own send state, retry count and action names.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.HexConvert;
import com.teldavo.ble.util.LogUtils;

import java.util.Arrays;

/**
 * @Description: 与蓝牙设备交互命令的抽象类
 */

public abstract class BMSCommandEntity {

    //命令可以进行发送
    public static final char COMMAND_SENDABLE = 0x0;

    /**
     * First and last byte of every frame built by calCmdApi.
     */
    public static final int CMD_START = 0xDD;
    public static final int CMD_END = 0x77;
    /**
     * Second frame byte; setReadMode and setWriteMode switch between these two.
     */
    public static final int WRITE_MODE = 0x5A;
    public static final int READ_MODE = 0xA5;
    /**
     * readState moves to WAIT on startSend, READING on startRead and END on readComplete; it
     * starts at 0, the same value as COMMAND_SENDABLE.
     */
    public static final char READ_STATE_WAIT = 0x1;
    public static final char READ_STATE_READING = 0x2;
    public static final char READ_STATE_END = 0x3;
    public static final int RESPONSE_DATA_ERROR = -1;
    public static final int RESPONSE_TIMEOUT = -2;
    public static final int RESPONSE_SUCCESS = 0;
    public static final int RESPONSE_UNRESPONSE = -10000;

    public char readState = 0x0;
    public int supportVersion = 0x0A;
    protected int cmdTryTimes = 0;

    protected int retryTime = 3;

    public boolean responseable = true;

    public byte[] cmdBaseApi;
    public char cmd;
    public byte[] cmdContent;
    public char contentLength;
    protected ICMDResponse mCmdResponse;

    //命令执行的响应超时
    protected int responseTimeout = 2 * 1000;

    private static final String TAG = BMSCommandEntity.class.getName();

    private int rwMode;

    //存放发起本次命令的请求id 为了给主动请求的使用
    private int callbackID;

    public byte[] cmdApi;
    public String cmdApiString;

    //命令响应处理状态
    private int responseStatus;

    //命令响应解析前原数据
    private byte[] srcDatas;

    //命令响应数据部分
    public byte[] returnContent;


    //BASE BYTE len
    public static final int BASE_BYTE_LEN = 7;

    public long lastSendTime;

    public BMSCommandEntity() {

    }

    /**
     * The frame is built immediately from cmd, content and mode, so cmdContent must not be null
     * here.
     */
    public BMSCommandEntity(char cmd, byte[] cmdContent, int rwMode) {
        this.cmd = cmd;
        this.cmdContent = cmdContent;
        this.contentLength = (char) cmdContent.length;
        this.rwMode = rwMode;
        this.cmdApi = calCmdApi();
        this.cmdApiString = HexConvert.byte2HexStr(this.cmdApi, this.cmdApi.length);
        LogUtils.i(TAG, this.cmdApiString);
    }

    public char getCmd() {
        return cmd;
    }

    public byte[] getCmdApi() {
        return cmdApi;
    }

    public int getCallbackID() {
        return callbackID;
    }

    public String getCmdApiStr() {
        return cmdApiString;
    }

    public void setMode(int mode) {
        this.rwMode = mode;
        this.cmdApi = calCmdApi();
        this.cmdApiString = HexConvert.byte2HexStr(this.cmdApi, this.cmdApi.length);
    }

    public int getMode() {
        return this.rwMode;
    }

    public void setReadMode() {
        this.setMode(BMSCommandEntity.READ_MODE);
    }

    public void setWriteMode() {
        this.setMode(BMSCommandEntity.WRITE_MODE);
    }

    public void setContent(byte[] con) {
        this.cmdContent = con;
        this.contentLength = (char) cmdContent.length;
        this.cmdApi = calCmdApi();
        this.cmdApiString = HexConvert.byte2HexStr(this.cmdApi, this.cmdApi.length);
    }

    /**
     * Frame length is the payload length plus BASE_BYTE_LEN fixed bytes. Example: command 0x0A
     * with an empty payload gives a 7-byte frame of DD, mode, 0A, 00, two checksum bytes and 77.
     */
    protected byte[] calCmdApi() {
        byte[] sum = checkSum(this.cmd, cmdContent, this.contentLength);
        byte[] api = new byte[this.contentLength + BASE_BYTE_LEN];
        api[0] = (byte) CMD_START;
        api[1] = (byte) this.rwMode;
        api[2] = (byte) this.cmd;
        // Only the low 8 bits of contentLength survive the cast, so the length byte matches the
        // payload only for payloads of up to 255 bytes.
        api[3] = (byte) this.contentLength;
        System.arraycopy(this.cmdContent, 0, api, 4, this.contentLength);
        System.arraycopy(sum, 0, api, 4 + this.contentLength, sum.length);
        api[api.length - 1] = (byte) CMD_END;
        return api;
    }

    /**
     * These three helpers return only the start, mode and command bytes as hex, with no payload or
     * checksum; the read and write variants fix the mode, and the third uses the current one.
     */
    protected String getCmdBaseReadApiString() {
        byte[] api = new byte[3];
        api[0] = (byte) CMD_START;
        api[1] = (byte) READ_MODE;
        api[2] = (byte) this.cmd;
        return HexConvert.byte2HexStr(api, api.length);
    }

    protected String getCmdBaseWriteApiString() {
        byte[] api = new byte[3];
        api[0] = (byte) CMD_START;
        api[1] = (byte) WRITE_MODE;
        api[2] = (byte) this.cmd;
        return HexConvert.byte2HexStr(api, api.length);
    }

    protected String getCmdBaseApiString() {
        byte[] api = new byte[3];
        api[0] = (byte) CMD_START;
        api[1] = (byte) this.rwMode;
        api[2] = (byte) this.cmd;
        return HexConvert.byte2HexStr(api, api.length);
    }

    protected String getCmdApiString() {
        return cmdApiString;
    }

    /**
     * Adds each payload byte as an unsigned 0..255 value, adds the command code and the length,
     * then negates the total by two's complement and keeps the last two bytes of
     * CommonUtil.intToByteArray of the result. Example: command 0x0A with payload 01 00 gives 1 +
     * 10 + 2 = 13, so cSum is -13.
     */
    public static byte[] checkSum(char cmd, byte[] con, int contentLength) {
        //解析数据内容
        int bSum = 0;
        for (byte b : con) {
            bSum += b & 0xFF;
        }
        int bytelen = (cmd & 0xFF) + contentLength;
        int cSum = ~(bSum + bytelen) + 1;
        byte[] cSumByte = CommonUtil.intToByteArray(cSum);
        byte sum1 = cSumByte[cSumByte.length - 2];
        byte sum2 = cSumByte[cSumByte.length - 1];
        return new byte[]{sum1, sum2};
    }

    /**
     * @param srcCon
     * @return 校验通过与否
     */
    public boolean checkSum(byte[] srcCon) {
        //解析数据内容
        char cmd = (char) srcCon[2];
        // The length byte is unsigned, so payloads of 128-255 bytes are summed as well.
        int contentLength = srcCon[3] & 0xff;
        // Reads the reply with the same layout as a built frame: command at index 2, length at 3,
        // payload from 4, and the checksum just before the final byte. If the length byte reaches
        // past the array, copyOfRange pads the payload with zeros.
        byte[] con = Arrays.copyOfRange(srcCon, 4, contentLength + 4);
        int bSum = 0;
        for (byte b : con) {
            bSum += b & 0xFF;
        }
        int bytelen = (cmd & 0xFF) + contentLength;
        int cSum = ~(bSum + bytelen) + 1;
        byte[] cSumByte = CommonUtil.intToByteArray(cSum);
        byte sum1 = cSumByte[cSumByte.length - 2];
        byte sum2 = cSumByte[cSumByte.length - 1];
        // Uses the same sum as the static checkSum and compares it with the third- and
        // second-to-last bytes of the reply.
        return sum1 == srcCon[srcCon.length - 3] && sum2 == srcCon[srcCon.length - 2];
    }

    public abstract boolean formatParams(byte[] datas);

    public void setResponseSrcDatas(byte[] datas) {
        this.srcDatas = datas;
    }

    public byte[] getResponseSrcDatas() {
        return this.srcDatas;
    }

    public int getResponseStatus() {
        // Once raw reply data is set, the status is the third byte of that reply, which overrides
        // any value passed to setResponseStatus.
        return this.srcDatas == null ? this.responseStatus : this.srcDatas[2] & 0xff;
    }

    public int getVersion() {
        return this.supportVersion;
    }

    public void setResponseStatus(int respStatus) {
        this.responseStatus = respStatus;
    }

    /**
     * Drops the four header bytes and the last three bytes (two checksum bytes and the end byte).
     * Example: an 11-byte reply yields the 4 payload bytes at indices 4 to 7.
     */
    public byte[] getContent(byte[] datas) {
        return Arrays.copyOfRange(datas, 4, datas.length - 3);
    }

    /**
     * 开始发送
     */
    public void startSend() {
        // Stamps the send time in milliseconds together with the WAIT state.
        this.lastSendTime = System.currentTimeMillis();
        this.readState = READ_STATE_WAIT;
    }

    public void startRead() {
        this.readState = READ_STATE_READING;
    }

    public void readComplete() {
        this.readState = READ_STATE_END;
    }

    /**
     * The action name is the fixed prefix plus the full frame hex, so it changes with the payload;
     * the read and write variants below depend only on the command code.
     */
    public String getCmdAction() {
        return ACTION_COMMAND_RETURN_BASE + this.getCmdApiString();
    }

    public String getCmdBaseReadAction() {
        return ACTION_COMMAND_RETURN_BASE + this.getCmdBaseReadApiString();
    }

    public String getCmdBaseWriteAction() {
        return ACTION_COMMAND_RETURN_BASE + this.getCmdBaseWriteApiString();
    }


    public static final String ACTION_COMMAND_RETURN_BASE = "com.jiabaida.teldavo.ble.";

    public void setCmdResponse(ICMDResponse cmdResponse) {
        this.mCmdResponse = cmdResponse;
    }

    public ICMDResponse getCMDResponse() {
        return this.mCmdResponse;
    }

    /**
     * Increments before comparing, so with retryTime 3 the first three calls return true and every
     * later call returns false until clearCmdTry.
     */
    public boolean cmdTryEnable() {
        this.cmdTryTimes++;
        return this.cmdTryTimes <= retryTime;
    }

    public void clearCmdTry() {
        this.cmdTryTimes = 0;
    }

    public int getCmdTryTimes() {
        return this.cmdTryTimes;
    }

    public int getResponseTimeout() {
        return this.responseTimeout;
    }

}
