package com.teldavo.ble.util;

import com.teldavo.ble.entity.BleCommand;

/**
 * Hex and byte conversions for the BMS frames (big-endian, as the board sends them).
 */
public class HexConvert {

    /** Upper-case hex pairs separated by single spaces, e.g. "DD A5 03". */
    public static String byte2HexStr(byte[] b, int iLen) {
        return BleCommand.byte2HexStr(b, iLen);
    }

    /** Hex text, with or without spaces between the pairs, to bytes. */
    public static byte[] hexStr2Bytes(String src) {
        // Whitespace is removed first, so "DD A5" and "DDA5" give the same bytes.
        return BleCommand.hexToByteArray(src.replaceAll("\\s", ""));
    }

    /** The low 16 bits, big-endian: one register value or address. */
    public static byte[] intToBytes(int value) {
        // Bits above 16 are dropped: 0x12345 gives 23 45.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** One byte per decimal digit: "123" gives 01 02 03. */
    public static byte[] intStrToBytes(String src) {
        byte[] ret = new byte[src.length()];
        for (int i = 0; i < ret.length; i++) {
            // A non-digit is not rejected; 'A' gives 17.
            ret[i] = (byte) (src.charAt(i) - '0');
        }
        return ret;
    }
}
