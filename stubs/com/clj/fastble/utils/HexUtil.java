package com.clj.fastble.utils;

/**
 * Stand-in for the FastBle library: hex text to bytes.
 */
public class HexUtil {

    /** "DDA50300FFFD77" or "DD A5 03 ..." to bytes; null for null or empty text. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        // FastBle only trims the ends, but this stub removes all whitespace.
        String hex = hexString.replaceAll("\\s", "");
        if (hex.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
