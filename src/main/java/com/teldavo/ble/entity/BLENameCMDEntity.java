/*
 * Builds the outgoing frame for command 0x07 and checks the frame that answers it. setContent
 * stores the payload and at once rebuilds cmdApi and its hex text through calCmdApi, so the frame
 * reflects rwMode and the content only as they were at the last setContent call. Both checkSum
 * methods use the same arithmetic. The one-byte checksum that ends a built frame is therefore what
 * the instance checkSum recomputes and compares against the last byte of a received frame.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.CommonUtil;
import com.teldavo.ble.util.HexConvert;

import java.util.Arrays;

public class BLENameCMDEntity extends BMSCommandEntity {

    private final static String TAG = BLENameCMDEntity.class.getName();

    /**
     * Command byte, placed at frame index 2 and fed into the checksum.
     */
    private final static char cmd = 0x07;
    public int rwMode = 0xAA;

    /**
     * Four header bytes (start, mode, command, length) plus one trailing checksum byte.
     */
    public final static int BASE_BYTE_LEN = 5;
    public final static int CMD_START = 0xff;

    private byte[] cmdContent = new byte[0];
    
    public BLENameCMDEntity() {

    }

    @Override
    public boolean formatParams(byte[] returnData) {
        return false;
    }

    @Override
    public int getResponseStatus() {
        if (getResponseSrcDatas() == null){
            return RESPONSE_UNRESPONSE;
        }
        // Byte 3 of the response, read unsigned so that values 0x80 to 0xFF stay positive.
        return getResponseSrcDatas()[3] & 0xff;
    }

    @Override
    public void setContent(byte[] con) {
        cmdContent = con;
        contentLength = (char)cmdContent.length;

        cmdApi = calCmdApi();
        cmdApiString = HexConvert.byte2HexStr(cmdApi,cmdApi.length);
    }

    @Override
    protected byte[] calCmdApi() {

        byte[] checkByte = checkSum(cmd,cmdContent,contentLength);
        byte[] cmdApiByte = new byte[BASE_BYTE_LEN + contentLength];

        // Layout is 0xFF, rwMode, cmd, length, content, checksum, so a 3-byte payload gives an
        // 8-byte frame; only the low 8 bits of the length fit at index 3.
        cmdApiByte[0] = (byte)CMD_START;
        cmdApiByte[1] = (byte) rwMode;
        cmdApiByte[2] = (byte) cmd;
        cmdApiByte[3] = (byte)contentLength;

        int index = 4;
        System.arraycopy(cmdContent,0,cmdApiByte,index,contentLength);
        index += contentLength;
        System.arraycopy(checkByte,0,cmdApiByte,index,checkByte.length);

        return cmdApiByte;
    }

    @Override
    protected String getCmdApiString(){
        return cmdApiString;
    }

    public static byte[] checkSum(char command ,byte[] con, int cLen) {

        int contentSum = 0;
        for (byte aCon : con) {
            contentSum += (aCon & 0xff);
        }
        // The + binds before &, so this is (command + cLen) masked to 8 bits; e.g. command 7 and
        // length 3 give 10, and content 0x01,0x02,0x03 then brings the sum to 16.
        int sum = command + cLen & 0xff;
        sum += contentSum;

        byte[] sumBytes = CommonUtil.intToByteArray(sum);

        byte h1 = sumBytes[sumBytes.length - 2];
        byte h2 = sumBytes[sumBytes.length - 1];
        // Only the last byte of CommonUtil.intToByteArray's result is kept as the checksum.
        return new byte[]{h2};
    }


    /**
     * 校验返回数据
     * @param srcCon 返回数据
     * @return 是否为真实数据
     */
    @Override
    public boolean checkSum(byte[] srcCon) {

        // Command and length are taken from the received frame itself, so the sum is recomputed
        // with the same formula as the static checkSum.
        char command = (char)srcCon[2];
        int cLen = srcCon[3];
        byte[] con = Arrays.copyOfRange(srcCon,4,4+cLen);

        boolean isOk = false;
        int contentSum = 0;
        for (byte aCon : con) {
            contentSum += (aCon & 0xff);
        }
        int sum = command + cLen & 0xff;
        sum += contentSum;

        byte[] sumBytes = CommonUtil.intToByteArray(sum);

        byte h1 = sumBytes[sumBytes.length - 2];
        byte h2 = sumBytes[sumBytes.length - 1];

        // The frame counts as genuine only when the recomputed byte equals its final byte.
        if (h2 == (srcCon[srcCon.length - 1])) {
            isOk = true;
        }
        return isOk;
    }
}
