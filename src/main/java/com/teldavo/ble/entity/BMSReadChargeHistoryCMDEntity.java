/*
 * Issues read command 0xAB; formatParams accepts any reply without parsing it.
 */
package com.teldavo.ble.entity;

public class BMSReadChargeHistoryCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSReadChargeHistoryCMDEntity.class.getName();

    private static final char cmd = 0xAB;
    private static final int rwMode = BMSCommandEntity.READ_MODE;
    private static final byte[] cmdContent = new byte[0];

    /**
     * This class does not override getVersion.
     */
    public int supportVersion = 20;
    public BMSReadChargeHistoryCMDEntity() {

        super(cmd, cmdContent, rwMode);

    }

    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }
}
