package com.teldavo.ble.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Number helpers shared by the frames and the screens.
 */
public class CommonUtil {

    /** Four bytes, big-endian. */
    public static byte[] intToByteArray(int value) {
        // Example: 0x12345678 gives 12 34 56 78.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** The low 16 bits, big-endian. */
    public static byte[] charToByteArray(int value) {
        // Higher bits are dropped: 0x12345 gives 23 45.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** The value with the given number of decimals, e.g. formatFloat(3.14159f, 2) gives "3.14". */
    public static String formatFloat(float value, int scale) {
        // Locale.US keeps '.' as the decimal mark whatever the device language.
        return String.format(Locale.US, "%." + scale + "f", value);
    }

    /** The value rounded half up to the given number of decimals. */
    public static float doubleToFloat(double value, int scale) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 (stored as 2.67499…) gives
        // 2.67 at scale 2.
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }

    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        try {
            // Also accepts "NaN", "Infinity", "1e3" and text with surrounding spaces.
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
