/*
 * Converts BMS command parameters between raw bytes and values shown for editing. FormatCMDParam
 * implementations turn a byte array into a String or Integer and edited text back into bytes.
 * UnitSwitch implementations map raw integers to scaled real values in thousandths, hundredths,
 * tenths or tenths of kelvin. Multi-byte values put the high byte first, and writing goes through
 * CommonUtil.charToByteArray. The getters return a new instance per call; only TwoCmdValueFormat
 * holds state, a second command entity it reads and writes.
 */
package com.teldavo.ble.util;

import com.teldavo.ble.entity.BMSBatchExecCMDEntity;

import java.io.UnsupportedEncodingException;

/**
 * BMS 指令参数展示格式化工具
 *
 */
public class ParamFormat {

    public static TwoByte2Int getTwoByte2Int() {
        return new TwoByte2Int();
    }

    public static Mill2NormalUnitSwitch getMill2NormalUnitSwitch() {
        return new Mill2NormalUnitSwitch();
    }

    public static TenMill2NormalUnitSwitch getTenMill2NormalUnitSwitch() {
        return new TenMill2NormalUnitSwitch();
    }

    public static Temp2NormalUnitSwitch getTemp2NormalUnitSwitch() {
        return new Temp2NormalUnitSwitch();
    }

    /**
     * format decodes received bytes and format2ByteArray encodes edited input; the implementations
     * use the raw type, so they take Object.
     */
    public interface FormatCMDParam<T> { //TODO 将T声明为更具体的超类型，除非能确定T可以转换成字符串
        T format(byte[] paramBytes);
        byte[] format2ByteArray(T paramEditText);
    }

    /**
     * gb2312 字节与字符串互转，写入时首字节为长度
     */
    public static class Byte2String implements FormatCMDParam {
        @Override
        public String format(byte[] paramBytes) {
            try {
                // trim also strips NUL padding, since it removes every leading and trailing char
                // at or below a space; an unsupported charset returns "".
                return new String(paramBytes , "gb2312").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public byte[] format2ByteArray(Object paramEditText) {
            String contentStr = paramEditText.toString().trim();
            byte[] conBytes = new byte[0] ;
            try {
                conBytes = contentStr.getBytes("gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The output is a length byte followed by the GB2312 bytes, e.g. "AB" becomes {2, 'A',
            // 'B'}; lengths above 127 are stored as negative bytes.
            int len = conBytes.length ;
            byte[] bytes = new byte[len+1] ;
            bytes[0] = (byte) len ; //TODO 单字节
            System.arraycopy(conBytes , 0 ,bytes , 1 , len );
            return bytes ;
        }
    }

    /**
     * 日期：16位数据，高7位为年(自2000起)，中间4位为月，低5位为日
     */
    public static class FormatDate implements FormatCMDParam {
        @Override
        public String format(byte[] paramBytes) {
            // The high byte comes first; the result has no zero padding, so month 3 prints as "3".
            int date = (paramBytes[0]<<8) + (paramBytes[1] & 0xff);
            int day = date & 0b11111 ;
            int month = (date >> 5) & 0b1111 ;
            int year = (date >> 9) + 2000 ;
            return year + "-" + month + "-" + day ;
        }

        @Override
        public byte[] format2ByteArray(Object paramEditText) {
            // The input must be a String with at least three '-' parts; non-numeric parts return
            // an empty array.
            String[] date = ((String) paramEditText).trim().split("-");
            try {
                int date2Int = (Integer.parseInt(date[0])-2000)<<9
                        | Integer.parseInt(date[1])<<5
                        | Integer.parseInt(date[2]) ;
                return CommonUtil.charToByteArray(date2Int);
            } catch (NumberFormatException e) {
                return new byte[0] ;
            }
        }
    }

    /**
     * 两字节无符号整数
     */
    public static class TwoByte2Int implements FormatCMDParam {

        @Override
        public Integer format(byte[] paramBytes) {
            // Fewer than two bytes yields the sentinel -99999999 instead of an exception.
            if (paramBytes.length < 2) {
                return -99999999 ;
            }
            // The first byte sign-extends when shifted, so 0xFF,0xFE gives -256 + 254 = -2; adding
            // 65536 restores 65534.
            int v = (paramBytes[0] << 8) + (paramBytes[1] & 0xff);
            if (v < 0) {
                v += 65536 ;
            }
            return v;
        }

        @Override
        public byte[] format2ByteArray(Object paramEditText) {
            // Text that is not an integer throws NumberFormatException, which is not caught here.
            return CommonUtil.charToByteArray(Integer.parseInt(paramEditText.toString()));
        }
    }

    /**
     * 千分之一单位与常规单位换算
     */
    public static class Mill2NormalUnitSwitch implements UnitSwitch{
        @Override
        public float mill2Normal(int mill, int point) {
            // point is ignored; raw 3650 becomes 3.65.
            float normal = mill/1000.f;
            return normal;
        }
        @Override
        public int normal2Mill(float normal) {
            // The cast truncates toward zero, e.g. 1.2345 becomes 1234.
            return (int)(normal * 1000);
        }
    }

    /**
     * 温度：0.1K 单位与摄氏度换算
     */
    public static class Temp2NormalUnitSwitch implements UnitSwitch{

        /**
         * Raw temperatures are tenths of kelvin offset by 2731: raw 2981 is 25.0 °C, and 25.0
         * writes back as 2981.
         */
        private static final int ZERO = 2731 ; //273.1
        @Override
        public float mill2Normal(int mill, int point) {
            float normal = (mill - ZERO) / 10.f ;
            return normal;
        }

        @Override
        public int normal2Mill(float normal) {
            return (int)(normal * 10 + ZERO ) ;
        }

    }

    /**
     * 十分之一单位换算
     */
    public static class TenUnitSwitch implements UnitSwitch {

        @Override
        public float mill2Normal(int mill, int point) {
            // Raw 125 becomes 12.5.
            return mill/10.f ;
        }

        @Override
        public int normal2Mill(float normal) {
            return (int)(normal * 10);
        }
    }

    /**
     * 传感器电阻，十分之一单位换算
     */
    public static class SensorResistorUnitSwitch implements UnitSwitch {

        @Override
        public float mill2Normal(int mill, int point) {
            return  mill / 10.f;
        }

        @Override
        public int normal2Mill(float normal) {
            return (int) (normal * 10);
        }
    }

    /**
     * 百分之一单位换算，读取时取绝对值，写入时取负
     */
    public static class TenMill2NormalUnitSwitch2 implements UnitSwitch{

        @Override
        public float mill2Normal(int mill, int point) {
            // Reading drops the sign and writing negates, so raw -1250 shows 12.5 and 12.5 writes
            // -1250.
            float normal = Math.abs(mill)/100.f;
            return normal;
        }

        @Override
        public int normal2Mill(float normal) {
            return (int) (-1 * normal * 100);
        }
    }

    /**
     * 百分之一单位换算
     */
    public static class TenMill2NormalUnitSwitch implements UnitSwitch{

        @Override
        public float mill2Normal(int mill, int point) {
            // Raw 1234 becomes 12.34.
            float normal = mill/100.f;
            return normal;
        }

        @Override
        public int normal2Mill(float normal) {
            return (int)(normal * 100);
        }
    }

    /**
     * 原始整数值与常规数值之间的单位换算
     */
    public interface UnitSwitch {
        /**
         * 原始整数值 转 常规数值
         * @param mill 原始整数值
         * @param point 未使用
         * @return 常规数值
         */
        float mill2Normal(int mill , int point);
        /**
         * 常规数值 转 原始整数值
         * @param normal
         * @return
         */
        int normal2Mill(float normal);
    }

    /**
     * 两个字节分别对应两个指令的值：第一个字节为本指令的值，第二个字节写入 highCmdEntity
     */
    public static class TwoCmdValueFormat implements FormatCMDParam {

        /**
         * Second command whose value is carried in the low byte of the same two-byte parameter.
         */
        BMSBatchExecCMDEntity highCmdEntity;

        public TwoCmdValueFormat(BMSBatchExecCMDEntity cmdEntity) {
            highCmdEntity = cmdEntity;
        }

        @Override
        public Integer format(byte[] paramBytes) {
            // Side effect: the second byte, as a signed Java byte, is stored into highCmdEntity;
            // at least two bytes are needed.
            highCmdEntity.setVal(paramBytes[1]);
            return paramBytes[0] & 0xff ;
        }

        @Override
        public byte[] format2ByteArray(Object paramEditText) {
            // The text is parsed as a float and truncated into the high byte, with the other
            // entity's value ORed into the low byte: "3.7" gives 0x0300 | low.
            return CommonUtil.charToByteArray(
                    (((int) Float.parseFloat(paramEditText.toString().trim()))<<8)
                    | highCmdEntity.getMillVal());
        }
    }

    /**
     * 两字节有符号整数
     */
    public static class TwoByte2SignedInt implements FormatCMDParam {
        @Override
        public Integer format(byte[] paramBytes) {
            if (paramBytes.length < 2) {
                return -99999999 ;
            }
            // Signed, unlike TwoByte2Int: 0xFF,0xFE yields -2.
            int v = (paramBytes[0] << 8) + (paramBytes[1] & 0xff);
            return v;
        }

        @Override
        public byte[] format2ByteArray(Object paramEditText) {
            return CommonUtil.charToByteArray(Integer.parseInt(paramEditText.toString()));
        }
    }

}
