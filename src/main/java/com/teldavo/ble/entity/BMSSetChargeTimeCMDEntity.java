/*
 * Builds write command CommandDefineEntity.ChargeTime. Its content is the hour passed to
 * setChargeTime, converted by CommonUtil.charToByteArray. The reply is accepted without parsing.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.CommonUtil;

public class BMSSetChargeTimeCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSSetChargeTimeCMDEntity.class.getName();

    private static final char cmd = CommandDefineEntity.ChargeTime;
    private static final int rwMode = BMSCommandEntity.WRITE_MODE;
    private static final byte[] cmdContent = new byte[0];

    /**
     * This class does not override getVersion.
     */
    public int supportVersion = 20;

    public BMSSetChargeTimeCMDEntity() {

        super(cmd, cmdContent, rwMode);

    }


    /**
     * Replaces any earlier content, so only the last hour set is sent.
     */
    public void setChargeTime(int hour) {
        this.setContent(CommonUtil.charToByteArray(hour));
    }


    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }


    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }
}
