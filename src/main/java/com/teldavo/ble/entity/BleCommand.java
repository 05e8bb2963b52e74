/*
 * Builds and decodes the byte frames sent to a BLE device, plus hex, binary and number conversion
 * helpers. Read requests start as five-byte payloads (the 0xfa constants) that getBLECommand wraps
 * as 0xDD, 0xA5, payload, two-byte checksum, 0x77. getWriteBLECommand builds a seven-byte payload
 * from an item id and a 16-bit value and wraps it the same way with 0x5A. The other 0xDD constants
 * are complete frames whose checksum is already filled in. Name writes use a separate 0xFF, 0xAA
 * frame with a one-byte sum from getWriteBLEName. All members are static and hold no state between
 * calls.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.CommonUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class BleCommand {
    /**
     * Second byte of the 0xDD frames: 0xA5 marks a read request and 0x5A a write.
     */
    public static final int READ_MODE = 0xA5;
    public static final int WRITE_MODE = 0x5A;
    /**
     * First and last byte of every 0xDD frame built or defined here.
     */
    public static final int CMD_START = 0xdd;
    public static final int CMD_END = 0x77;
    /**
     * Upper-case digit table indexed by a nibble value from 0 to 15, shared by the hex formatters.
     */
    private static final char[] mChars = "0123456789ABCDEF".toCharArray();

    /**
     * Read payloads in the form 0xfa, 3, 0x00 followed by two varying bytes. They are not sent
     * alone; getBLECommand wraps them and adds the checksum.
     */
    public static  byte[] BMSId =              {(byte)0xfa, 3, 0x00, (byte)0xaa, 0x06};//读bmsid字符串
    public static  byte[] Batterymodel =       {(byte)0xfa, 3, 0x00, (byte)0x9e, 0x0c};//电池型号
    public static  byte[] BMSBarCode =         {(byte)0xfa, 3, 0x00, 0x58, 0x10};
    public static  byte[] BatteryManufacturer ={(byte)0xfa, 3, 0x00, 0x38, 0x10};      //电池厂家
    public static  byte[] BMSModel =           {(byte)0xfa, 3, 0x00, (byte)0xb0, 0x08};//BMS型号
    public static  byte[] BMSdate =            {(byte)0xfa, 3, 0x00, (byte)0x05, 0x00};//BMS 版本日期
    public static  byte[] Serialnumber =       {(byte)0xfa, 3, 0x00, (byte)0x06, (byte)0x01};//编号
    public static  byte[] Chargingvoltage =    {(byte)0xfa, 3, 0x00, (byte)0x75, 0x04};//额定充电电压

    /**
     * Complete frames with the checksum already filled in. Here 0x05 + 0x00 = 5 and -5 is 0xFFFB,
     * which gives the 0xFF, 0xFB before 0x77. Changing a payload byte means recomputing those two
     * bytes.
     */
    public static  byte[] BleHardwareversion = {(byte)0xdd, (byte)0xa5, 5, 0, (byte)0xff, (byte)0xfb, 0x77};
    public static  byte[] BLeInformation =  {(byte)0xdd, (byte)0xa5, 3, 0, (byte)0xff, (byte)0xfd, 0x77};
    public static  byte[] BLeBatteryVoltage = {(byte)0xdd, (byte)0xa5, 4, 0, (byte)0xff, (byte)0xfc, 0x77};
    /**
     * Write frames use 0x5A, and their checksum follows the same rule. For example, 0x00 + 0x02 +
     * 0x56 + 0x78 = 0xD0, and -0xD0 is 0xFF30.
     */
    public static  byte[] BleOpenfactory = {(byte)0xdd, (byte)0x5a, 0, 2, (byte)0x56, (byte)0x78, (byte)0xff, 0x30, 0x77};//打开工厂模式
    public static  byte[] BleClosefactory = {(byte)0xdd, (byte)0x5a, 1, 2, (byte)0x28, (byte)0x28, (byte)0xFF, (byte)0xad, 0x77};//关闭工厂模式
    public static  byte[] BleNominalCapacity = {(byte)0xfa, 3, 0x00, 0x00,0x04};//标称容量
    public static  byte[] BleFullCharge = {(byte)0xfa, 3, 0x00,(byte)0x70,0x02};//满充容量
    public static  byte[] BleTotalProtection = {(byte)0xfa, 3, 0x00,0x10,0x08};//总电压保护
    public static  byte[] BleTotalDelayed = {(byte)0xfa, 3, 0x00,0x30,0x04};//总电压延迟门限
    public static  byte[] BleFullVoltage = {(byte)0xfa, 3, 0x00,0x02,0x01};//单体满电电压
    public static  byte[] BleOvercurrentProtection = {(byte)0xfa, 3, 0x00,0x18,0x02};//过流保护
    public static  byte[] BleOvercurrentDelayed = {(byte)0xfa, 3, 0x00,0x34,0x04};//过流延迟门限
    public static  byte[] BleTwocurrentProtection = {(byte)0xfa, 3, 0x00,0x28,0x02};//短路保护
    public static  byte[] BleShortDelayed = {(byte)0xfa, 3, 0x00,0x2B,0x01};//短路延迟门限
    public static  byte[] BleBatteryTemperature = {(byte)0xfa, 3, 0x00,0x08,0x08};//电池和MOS温度
    public static  byte[] BleBatteryTemperatureDelayed = {(byte)0xfa, 3, 0x00,0x2C,0x04};//电池和MOS温度延迟
	public static  byte[] BleCapacityVoltage = {(byte)0xfa, 3, 0x00,0x22,0x04};
	public static  byte[] BleCapacityVoltageMore = {(byte)0xfa, 3, 0x00,0x6a,0x06};
	public static  byte[] BleEquilibrium = {(byte)0xfa, 3, 0x00,0x1a,0x02};//电压均衡
	public static  byte[] BleEquilibriumSet = {(byte)0xfa, 3, 0x00,0x1d,0x01};//电压均衡上限

	public static  byte[] BleConfigure = {(byte)0xfa, 3, 0x00,0x1d,0x02};//配置信息
	public static  byte[] BleResistance = {(byte)0xdd, (byte)0xa5, (byte)0xf6, 0, (byte)0xff, 0x0a, 0x77};
	public static  byte[] BleDiscerncurrent = {(byte)0xfa, 3, 0x00,0x79,0x02};
	public static  byte[] BleInterval = {(byte)0xfa, 3, 0x00,0x71,0x01};
	public static  byte[] BleBatteryNum = {(byte)0xfa, 3, 0x00,0x1f,0x01};
	public static  byte[] BleDetection = {(byte)0xfa, 3, 0x00,0x1c,0x01};
	/**
	 * These frames differ only in bytes 4 and 5, and the checksum changes with them: 0xFB + 2 + 1
	 * + 0 = 254, and -254 is 0xFF02.
	 */
	public static  byte[] BleChargingon = {(byte)0xdd, (byte)0x5a, (byte)0xfb, 2, 1, 0, (byte)0xff, 2, 0x77};//打开充电mos
	public static  byte[] BleChargingoff = {(byte)0xdd, (byte)0x5a, (byte)0xfb, 2, 1,  1, (byte)0xff, 1, 0x77};//关闭充电mos
	public static  byte[] BleDischargeon = {(byte)0xdd, (byte)0x5a, (byte)0xfb, 2, 0, 0, (byte)0xff, 3, 0x77};//打开放电
	public static  byte[] BleDischargeOff = {(byte)0xdd, (byte)0x5a, (byte)0xfb, 2, 0, 1, (byte)0xff, 2, 0x77};//关闭放电
	public static  byte[] BleAutomaticEqualization = {(byte)0xdd, (byte)0x5a, (byte)0x0a, 2, 7, 0, (byte)0xff,(byte)0xed, 0x77};// 开启自动均衡程序
	public static  byte[] BleClearAlarm = {(byte)0xdd, (byte)0x5a, (byte)0x0a, 2, 4, 0, (byte)0xff, (byte)0xf0, 0x77};//清除告警
	public static  byte[] BleResetCapacity = {(byte)0xdd, (byte)0x5a, (byte)0x0a, 2, 1, 0, (byte)0xff, (byte)0xf3, 0x77};//复位电池容量

    /**
     * Frames a five-byte read payload as 0xDD, 0xA5, the payload, the checksum and 0x77, ten bytes
     * in all. Only indices 0 to 4 are copied, so the payload must hold at least five bytes. The
     * checksum covers the payload array but not the header.
     */
    public static byte[] getBLECommand(byte[] bleCommand) {
        byte[] Command = new byte[bleCommand.length + 5];
        byte[] checkSum = CheckSum(bleCommand, bleCommand.length);
        Command[0] = (byte) (CMD_START & 0xFF);
        Command[1] = (byte) (READ_MODE & 0xFF);
        Command[2] = bleCommand[0];
        Command[3] = bleCommand[1];
        Command[4] = bleCommand[2];
        Command[5] = bleCommand[3];
        Command[6] = bleCommand[4];

        // The checksum occupies the two bytes just before the end marker.
        System.arraycopy(checkSum, 0, Command, (Command.length - 3),
                checkSum.length);
        Command[Command.length - 1] = (byte) (CMD_END & 0xFF);

        return Command;
    }

    /**
     * Builds a twelve-byte frame that writes item lineid: 0xDD, 0x5A, then {0xfa, 5, 0, lineid, 1,
     * high, low}, then the checksum and 0x77. For example, 3650 becomes hex e42, is padded to 0e42
     * and is sent as 0x0E, 0x42.
     */
    public static  byte[] getWriteBLECommand(byte lineid,int lineinput)
    {
        String strHex = Integer.toHexString(lineinput);
        // A negative input gives eight hex digits, and keeping the last four sends its low 16
        // bits. For example, -10 is fffffff6, sent as 0xFF, 0xF6, which pinJie2ByteToInt reads
        // back as -10.
        if (strHex.length()>7)
        {
            strHex = strHex.substring(4,strHex.length());
        }
        // toBytes pads to at least four digits, so writeLine has the two bytes read below for any
        // value up to 0xFFFF.
        byte[] writeLine = toBytes(strHex);
        byte[] bleCommand ={(byte)0xfa, 5, 00, lineid, 1,writeLine[0],writeLine[1]};


        byte[] Command = new byte[bleCommand.length + 5];
        byte[] checkSum = CheckSum(bleCommand, bleCommand.length);

        Command[0] = (byte) (CMD_START & 0xFF);
        Command[1] = (byte) (WRITE_MODE & 0xFF);
        Command[2] = bleCommand[0];
        Command[3] = bleCommand[1];
        Command[4] = bleCommand[2];
        Command[5] = bleCommand[3];
        Command[6] = bleCommand[4];
        Command[7] = bleCommand[5];
        Command[8] = bleCommand[6];
        System.arraycopy(checkSum, 0, Command, (Command.length - 3),
                checkSum.length);
        Command[Command.length - 1] = (byte) (CMD_END & 0xFF);
        return Command;
    }

    /**
     * Builds a name-write frame of linsize + 5 bytes: 0xFF, 0xAA, 0x07, the length, the name bytes
     * and one checksum byte, with no 0x77 trailer. The sum runs over all of line while only
     * linsize bytes are copied, so line should be exactly linsize long.
     */
    public static byte[] getWriteBLEName(byte[] line, int linsize)
    {
        byte[] checkSum = checkBleNameSum((char)(0x07),line,linsize );
        byte[] api = new byte[linsize + 5];
        api[0] = (byte) (0xFF & 0xFF);
        api[1] = (byte) (0xAA & 0xFF);
        api[2] = (byte) (0x07 & 0xFF);
        api[3] = (byte) (linsize & 0xFF);

        System.arraycopy(line, 0, api,4, linsize);
        System.arraycopy(checkSum, 0, api, (4+linsize),
                checkSum.length);
        return  api;
    }

    /**
     * Formats the first iLen bytes as space-separated upper-case pairs, so {0x0A, 0xFF} gives 0A
     * FF. The trim drops the trailing space.
     */
    public static String byte2HexStr(byte[] b, int iLen) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < iLen; n++) {
            sb.append(mChars[(b[n] & 0xFF) >> 4]);
            sb.append(mChars[b[n] & 0x0F]);
            sb.append(' ');
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Produces the same pairs with no separator, so {0x0A, 0xFF} gives 0AFF.
     */
    public static String byteHexStrNoSpaces(byte[] b, int iLen)
    {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < iLen; n++) {
            sb.append(mChars[(b[n] & 0xFF) >> 4]);
            sb.append(mChars[b[n] & 0x0F]);
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Expands each hex digit to four left-padded bits, so A5 gives 10100101. Null or empty input
     * gives null, and a non-hex digit throws NumberFormatException.
     */
    public static String hexStrToBinaryStr(String hexString) {

        if (hexString == null || hexString.equals("")) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hexString.length(); i++) {
            String indexStr = hexString.substring(i, i + 1);
            String binaryStr = Integer.toBinaryString(Integer.parseInt(
                    indexStr, 16));
            while (binaryStr.length() < 4) {
                binaryStr = "0" + binaryStr;
            }
            sb.append(binaryStr);
        }
        return sb.toString();
    }
    /**
     * Decodes each pair of hex digits to one char code, so 4142 gives AB. A trailing odd digit is
     * not read.
     */
    public static  String convertHexToString(String hex){

        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);

            temp.append(decimal);
        }

        return sb.toString();
    }
    /**
     * Reads the unsigned byte at index 1 as a count and copies that many bytes starting at index
     * 2, so {x, 3, a, b, c} gives {a, b, c}.
     */
    public static  byte[] Getbytearray (byte[] bleline)
    {
        int linelength =  (bleline[1] & 0xff);
        byte[] bmsiddata = new byte[linelength];
        System.arraycopy(bleline,2,bmsiddata,0,linelength);
        return bmsiddata;
    }

    public static int hex2decimal(String hex) {

        return Integer.parseInt(hex,16);

    }

    /**
     * Splits a byte into eight 0 or 1 values, with index 0 holding the most significant bit; 0x05
     * gives 0,0,0,0,0,1,0,1. The sign-extending shift does not change the low bit read at each
     * step.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte)(b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    /**
     * Joins two bytes into a signed 16-bit value, because byte1 is sign-extended. So 0x0E, 0x42
     * gives 3650, and 0xFF, 0xF6 gives -10.
     */
    public static  int pinJie2ByteToInt(byte byte1, byte byte2) {
        return (byte1 << 8) | (byte2 & 0xff);
    }

    public static byte[] convertHexStringToBytes(String hexString)
    {
        if (hexString == null || hexString.length() == 0) {
            return null;
        }
        // An odd length or any non-hex character returns null instead of throwing.
        if (!hexString.matches("[a-fA-F0-9]*") || hexString.length() % 2 != 0) {
            return null;
        }
        int mid = hexString.length() / 2;
        byte[] bytes = new byte[mid];
        for (int i = 0; i < mid; i++) {
            bytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String BmsIDbyte2HexStr(byte[] b, int iLen) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < iLen; n++) {
            sb.append(mChars[(b[n] & 0xFF) >> 4]);
            sb.append(mChars[b[n] & 0x0F]);
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }


	/**
	 * 转换为二进制的8位字符。不足八位高位补0
	 */
	public static int byte2int( byte bytes) {
		// Parsing the padded binary string back yields the unsigned byte value, so (byte)0xF6
		// gives 246.
		return Integer.parseInt(
				StringUtils.leftPad(
						Integer.toBinaryString(  bytes & 0xff), 8, '0'), 2);

	}

	/**
	 * 把二进制的字符转，换成16进制的字符串
	 */
	public static String byteToHex(byte b) {
		// Uses lower case, unlike the mChars formatters, so 0x0A gives 0a.
		String hex = Integer.toHexString(b & 0xFF);
		if (hex.length() < 2) {
			hex = '0' + hex;
		}
		return hex;
	}

    /**
     *
     * @param con
     *            从建立到检查校验的协议内容
     * @param cLen
     *            长度
     * @return 返回计算后的校验和
     */
    public static byte[] CheckSum(byte[] con, int cLen) {
        // Sums every byte of con as unsigned, ignoring cLen, then negates the sum, so the payload
        // plus the checksum totals zero modulo 0x10000. For the BMSId payload the sum is 429, and
        // -429 is 0xFFFFFE53, whose low 16 bits are 0xFE53.
        int sum = 0;
        for (byte b : con)
            sum = sum + (b & 0xFF);
        byte[] sumByte = CommonUtil.intToByteArray(~sum + 1);
        byte hByte = sumByte[sumByte.length - 2];
        byte lByte = sumByte[sumByte.length - 1];

        return new byte[] { hByte, lByte };

    }

    public static byte[] checkBleNameSum(char command, byte[] con, int cLen)
    {
        int sum=0 ;
        for (byte b : con)
            sum = sum + (b & 0xFF);

        // Unlike CheckSum, this adds (cLen + command) masked to one byte to the plain sum and
        // keeps only the final byte. For the name AB with length 2, the result is 0x83 + 9 = 0x8C.
        byte[] sumByte = CommonUtil.intToByteArray(sum + (cLen+command & 0xFF));

        byte hByte = sumByte[sumByte.length - 2];
        byte lByte = sumByte[sumByte.length - 1];

        return new byte[] { lByte };
    }


    /*
     * 16进制字符串转换成bytes
     *
     */
    public static byte[] hexToByteArray(String inHex) {
        int hexlen = inHex.length();
        byte[] result;
        // An odd-length string gets a leading 0, so ABC becomes 0ABC and yields {0x0A, 0xBC}.
        if (hexlen % 2 == 1) {
            // 奇数
            hexlen++;
            result = new byte[(hexlen / 2)];
            inHex = "0" + inHex;
        } else {
            // 偶数
            result = new byte[(hexlen / 2)];
        }
        int j = 0;
        for (int i = 0; i < hexlen; i += 2) {
            result[j] = hexToByte(inHex.substring(i, i + 2));
            j++;
        }
        return result;


    }

    /*
     * 将16进制字符串转换为byte
     */
    public static byte hexToByte(String inHex) {
        // Values above 0x7F wrap when cast, so FF gives -1.
        return (byte) Integer.parseInt(inHex, 16);
    }

    public static byte[] toBytes(String str) {
        // Null or blank input gives an empty array. getWriteBLECommand never passes such input,
        // because toHexString never returns an empty string.
        if (str == null || str.trim().equals("")) {
            return new byte[0];
        }
        // Pads to four digits and then reads digit pairs. A digit left over after the last pair is
        // not read.
        String linestr = addZeroForNum(str,4);
        byte[] bytes = new byte[linestr.length() / 2];

        for (int i = 0; i < linestr.length() / 2; i++) {
            String subStr = linestr.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }

        return bytes;
    }


    /**
     * 字符串位数小于strLength时，前面添0
     *  @param str 原字符串
     * @param strLength 字符串长度
     */
    public static  String addZeroForNum(String str, int strLength) {
        // Left-pads with 0 until the length reaches strLength. Strings already that long or longer
        // come back unchanged.
        int strLen = str.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(str);// 左补0
                str = sb.toString();
                strLen = str.length();
            }
        }
        return str;
    }


    /**
     * Raw readings are tenths offset by 2731, so 2981 gives 25.0. SendTemperatureConversion is the
     * inverse for whole degrees, with 25 giving 2981.
     */
    public static  float TemperatureConversion(int mill)
    {
        final int ZERO = 2731;
        return ((mill - ZERO )/(float)10);
    }

    public static  int SendTemperatureConversion(int normal)
    {
        final int ZERO = 2731;
        return (normal *10 + ZERO);
    }

    public static  int StrTransInt(String str)
	{
		// Every minus sign is stripped wherever it stands and the result is negated, so -12 and
		// 12- both give -12. Input with no digits throws NumberFormatException.
		if (str.contains("-"))
		{
			int chars = Integer.parseInt(str.replace("-",""));
			return -chars;
		}
		else
		{
			return Integer.parseInt(str);
		}
	}

    public static  int binaryStr2Int(String binaryStr)
    {
        return Integer.parseInt(binaryStr, 2);
    }

    /**
     * Converts each full group of four binary digits to one upper-case hex digit, so 10100101
     * gives A5. Bits left over beyond a multiple of four are ignored.
     */
    public static String bin2hex(String input)
    {
        StringBuilder sb = new StringBuilder();
        int len = input.length();
        for(int i=0;i < len /4;i++)
        {
            int tempInt = Integer.parseInt(input.substring(i * 4, (i + 1) * 4), 2);
            String tempHex = Integer.toHexString(tempInt).toUpperCase();
            sb.append( tempHex);
        }
        return  sb.toString();
    }

    /**
     * Inclusive range check, with the upper bound passed before the lower. So (5, 10, 0) is true
     * and (11, 10, 0) is false.
     */
    public static  boolean  IsInputProtect(int inputtext,
                                           int Max, int Min) {
        return (inputtext >= Min) && (inputtext <= Max);
    }
}
