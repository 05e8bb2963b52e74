/*
 * Defines write-mode command CommandDefineEntity.CloseFactory with a two-byte payload that can be
 * switched between two fixed values.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

public class BMSCloseFactoryModeCMDEntity extends  BMSCommandEntity{

    private static final char cmd = CommandDefineEntity.CloseFactory;
    private static final int rwMode = BMSCommandEntity.WRITE_MODE;
    private static final String content = "00 00";
    private static final String CONTENT_INIT= "28 28";
    private static final String TAG = BMSCloseFactoryModeCMDEntity.class.getName();

    public BMSCloseFactoryModeCMDEntity(){
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);
    }
    /**
     * Each setter replaces the payload through setContent, which rebuilds the frame bytes and hex
     * string, so getCmdApi reflects the last setter called; formatParams accepts any reply.
     */
    public void setUnInit(){
        setContent(HexConvert.hexStr2Bytes(content));
    }
    public void setInit(){
        setContent(HexConvert.hexStr2Bytes(CONTENT_INIT));
    }

    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }
}
