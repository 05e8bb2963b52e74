package com.teldavo.ble.util;

import java.util.Locale;

/**
 * Hex and byte conversions for the BMS frames (big-endian, as the board sends them).
 */
public class HexConvert {

    private static final char[] mChars = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex pairs separated by single spaces, e.g. "DD A5 03". */
    public static String byte2HexStr(byte[] b, int iLen) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < iLen; n++) {
            sb.append(mChars[(b[n] & 0xFF) >> 4]);
            sb.append(mChars[b[n] & 0x0F]);
            sb.append(' ');
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    /** Hex text, with or without spaces between the pairs, to bytes. */
    public static byte[] hexStr2Bytes(String src) {
        String hex = src.replaceAll("\\s", "");
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    /** The low 16 bits, big-endian: one register value or address. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** One byte per decimal digit: "123" gives 01 02 03. */
    public static byte[] intStrToBytes(String src) {
        byte[] ret = new byte[src.length()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) (src.charAt(i) - '0');
        }
        return ret;
    }
}
