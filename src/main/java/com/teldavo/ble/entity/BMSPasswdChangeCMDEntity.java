/*
 * Builds write command 0x07 carrying the old and new passwords. The content is one length byte
 * followed by the bytes HexConvert.intStrToBytes produces for the two strings joined together.
 * Replies are accepted without parsing.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

public class BMSPasswdChangeCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSPasswdChangeCMDEntity.class.getName();

    private static final char cmd = 0x07;
    private static final int rwMode = BMSCommandEntity.WRITE_MODE;
    private static final byte[] cmdContent = new byte[0];

    public int supportVersion = 20;

    
    public BMSPasswdChangeCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }


    public void setPasswd(String oldPassword, String newPassword) {
        // Counts characters. With old "1234" and new "5678" the length is 8, so content is 9 bytes
        // with content[0]=8. intStrToBytes must return at least that many bytes for the copy, and
        // a length over 255 wraps in the byte cast.
        int length = oldPassword.length() + newPassword.length();
        byte[] content = new byte[1 + length];
        content[0] = (byte) (length);

        System.arraycopy(HexConvert.intStrToBytes(oldPassword + newPassword), 0, content, 1, length);

        this.setContent(content);
    }


    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }

    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }

    @Override
    public int getVersion() {
        return supportVersion;
    }
}
