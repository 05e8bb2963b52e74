/*
 * Builds write command 0x06 with a single password, framed as one length byte followed by the
 * bytes of HexConvert.intStrToBytes(password). Any reply is accepted.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

public class BMSPasswdPairCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSPasswdPairCMDEntity.class.getName();

    private static final char cmd = 0x06;
    private static final int rwMode = BMSCommandEntity.WRITE_MODE;
    private static final byte[] cmdContent = new byte[0];
    /**
     * Returned by getVersion.
     */
    public int supportVersion = 32;
    
    public BMSPasswdPairCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }


    public void setPasswd(String password) {
        // For "123456" the content is 7 bytes: the length byte 6, then six password bytes. An
        // empty password gives the single byte 0.
        int length = password.length();
        byte[] contentBytes = new byte[1 + length];
        contentBytes[0] = (byte) (length);

        System.arraycopy(HexConvert.intStrToBytes(password), 0, contentBytes, 1, length);
        this.setContent(contentBytes);
    }

    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }

    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }

    @Override
    public int  getVersion() {
        return supportVersion;
    }
}
