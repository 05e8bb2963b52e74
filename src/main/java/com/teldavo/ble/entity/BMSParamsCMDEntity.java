/*
 * Builds read command 0xFA, which addresses a block of device parameters by start and length, and
 * offers helpers to decode reply fields. setParams writes a 3-byte header (2 bytes of start, then
 * 1 byte of length), optionally followed by values. formatParams reads the start back from the
 * first two bytes of the reply.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

import java.io.UnsupportedEncodingException;

public class BMSParamsCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSParamsCMDEntity.class.getName();

    private static final char cmd = 0xFA;
    private static final int rwMode = BMSCommandEntity.READ_MODE;
    private static final byte[] cmdContent = new byte[0];
    public int cmdStart;


    public BMSParamsCMDEntity(int cmdStart, int length) {
        super(cmd, cmdContent, rwMode);
        this.cmdStart = cmdStart;
        // The content is filled here, so this instance is ready to send.
        setParams(this.cmdStart, length);
    }


    public BMSParamsCMDEntity() {
        super(cmd, cmdContent, rwMode);

    }

    /**
     * @param datas command
     */
    @Override
    public boolean formatParams(byte[] datas) {
        // returnContent is an inherited field; the check below rejects a data area shorter than
        // two bytes.
        returnContent = this.getContent(datas);
        if (returnContent.length < 2)
            return false;
        // Big-endian: bytes 0x01 0x2C give 256 + 44 = 300.
        cmdStart = ((returnContent[0] & 0xFF) << 8) + (returnContent[1] & 0xFF);
        return true;
    }


    public void setParams(int start, int length) {
        byte[] con = new byte[3];
        // Copies the first two bytes that HexConvert.intToBytes returns for start. The cast below
        // keeps only the low 8 bits of length, so 256 becomes 0.
        System.arraycopy(HexConvert.intToBytes(start), 0, con, 0, 2);
        con[2] = (byte) length;
        this.setContent(con);
    }

    public void setParams(int start, int length, byte[] vals) {
        // vals follows the 3-byte header. The length byte is taken from the argument, not from
        // vals.length.
        byte[] con = new byte[vals.length + 3];
        System.arraycopy(HexConvert.intToBytes(start), 0, con, 0, 2);
        con[2] = (byte) length;
        System.arraycopy(vals, 0, con, 3, vals.length);
        this.setContent(con);
    }


    /**
     * Unpacks a packed date: bits 0-4 are the day, bits 5-8 the month, and the bits above are the
     * year counted from 2000. Numbers are not zero-padded.
     */
    public String formatProductDate(int m) {
        int day = m & 0x1F;
        int month = (m >> 5) & 0x0F;
        int year = 2000 + (m >> 9);
        return year + "-" + month + "-" + day;
    }


    public String formatString(byte[] src, int start, int length) {
        byte[] content = new byte[length];
        System.arraycopy(src, start, content, 0, length);
        try {
            // The trim removes leading and trailing whitespace and control characters. start +
            // length must fit inside src.
            return new String(content, "gb2312").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }


    public String formatHex(byte[] src, int start, int length) {
        byte[] content = new byte[length];
        System.arraycopy(src, start, content, 0, length);
        // Copies the slice first because byte2HexStr takes a length but no offset.
        return HexConvert.byte2HexStr(content, length);
    }
}
