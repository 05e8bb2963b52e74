/*
 * Sends a write-mode command whose code the caller chooses, with setTempContent turning a Celsius
 * value into the raw form that BMSBaseInfoCMDEntity.formatTemp decodes, e.g. 25 becomes 2981.
 * formatParams keeps the reply payload in returnContent.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

public class BMSAdjustCMDEntity extends BMSCommandEntity {

    private final static String TAG = BMSAdjustCMDEntity.class.getName();
    public char cmd = 0Xad;
    private final static int rwMode = BMSCommandEntity.WRITE_MODE;
    private final static byte[] cmdContent = new byte[0];

    public BMSAdjustCMDEntity (char specCmd){
        super(specCmd,cmdContent,rwMode);
        this.cmd = specCmd;
    }

    @Override
    public boolean formatParams(byte[] returnData) {
        returnContent = getContent(returnData);
        return true;
    }

    /**
     * 设置温度校准值
     * @param temp
     */
    public void setTempContent(int temp) {
        int t = 2731 + temp * 10;

        byte[] con = HexConvert.intToBytes(t);
         setContent(con);
    }


}
