/*
 * Converts command fields between raw bytes or raw integers and app values. FormatCMDParam
 * implementations decode bytes into a String or Integer and encode a value back into bytes.
 * UnitSwitch implementations scale a raw integer by a fixed divisor (and, for temperature, an
 * offset) and back. Each static getter builds a new converter. TwoCmdValueFormat alone keeps a
 * field: an entity that takes one decoded byte and supplies one byte when encoding.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.CommonUtil;

import java.io.UnsupportedEncodingException;

public class ParamFormat {
	public static Mill2NormalUnitSwitch getMill2NormalUnitSwitch() {
		return new Mill2NormalUnitSwitch();
	}

	public static TenMill2NormalUnitSwitch getTenMill2NormalUnitSwitch() {
		return new TenMill2NormalUnitSwitch();
	}

	public static TwoByte2Int getTwoByte2Int() {
		return new TwoByte2Int();
	}

	public static Temp2NormalUnitSwitch getTemp2NormalUnitSwitch() {
		return new Temp2NormalUnitSwitch();
	}

	/**
	 * 将byte数组转换为字符串
	 */
	public static class Byte2String implements FormatCMDParam {
		@Override
		public String format(byte[] content) {
			String temp = "";
			try {
				// Decoded as GB2312; trim() also strips trailing zero padding, since it removes
				// every char up to U+0020.
				temp = new String(content, "gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return temp.trim();
		}

		@Override
		public byte[] format2ByteArray(Object content) {
			String contentStr = content.toString().trim();
			byte[] conBytes = new byte[0];

			try {
				conBytes = contentStr.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// 字节长度+内容
			int len = conBytes.length;
			byte[] bytes = new byte[len + 1];
			// The one-byte length prefix keeps only the low 8 bits of the length; "abc" becomes
			// {3, 'a', 'b', 'c'}.
			bytes[0] = (byte) len;
			System.arraycopy(conBytes, 0, bytes, 1, len);

			return bytes;
		}
	}

	/**
	 * 将长度为两个字节的数字转换成一个无符号int
	 */
	public static class TwoByte2Int implements FormatCMDParam {
		/**
		 * 将byte数组转换为整型
		 */
		@Override
		public Integer format(byte[] content) {
			// Fewer than two bytes yields the sentinel -99999999; bytes past the second are
			// ignored.
			if (content.length < 2) {
				return -99999999;
			}
			// content[0] is sign-extended, so v lies in -32768..32767; adding 65536 below maps
			// {0xFF, 0x38} from -200 to 65336.
			int v = ((content[0]) << 8) + (0xFF & content[1]);
			if (v < 0) {
				v += 65536;
			}
			return v;
		}

		@Override
		public byte[] format2ByteArray(Object content) {
			return CommonUtil.charToByteArray(Integer.parseInt(content.toString()));
		}
	}

	/**
	 * 将长度为两个字节的数字转换成一个有符号int
	 */
	public static class TwoByte2SignedInt implements FormatCMDParam {
		/**
		 * 将byte数组转换为整型
		 */
		@Override
		public Integer format(byte[] content) {
			if (content.length < 2) {
				return -99999999;
			}
			// No correction here, so {0xFF, 0x38} stays -200.
			int v = ((content[0]) << 8) + (0xFF & content[1]);
			return v;
		}

		@Override
		public byte[] format2ByteArray(Object content) {
			return CommonUtil.charToByteArray(Integer.parseInt(content.toString()));
		}
	}

	/**
	 * 格式化日期
	 */
	public static class FormatDate implements FormatCMDParam {
		/**
		 * 将byte数组转换为日期字符串
		 *
		 * @param content 日期编码
		 * @return yyyy-M-d格式的日期
		 */
		@Override
		public String format(byte[] content) {
			// Day sits in bits 0-4, month in bits 5-8 and years since 2000 above them; bytes 0x2E
			// 0xB1 are 11953, giving "2023-5-17" without zero padding. At least two bytes are
			// needed.
			int date = (content[0] << 8) + (0xFF & content[1]);
			int day = date & 0x1F;
			int month = (date >> 5) & 0xF;
			int year = (date >> 9) + 2000;
			return year + "-" + month + "-" + day;
		}

		/**
		 * 将日期字符串转换为byte数组
		 *
		 * @param content 时间格式必须为标准格式:yyyy-MM-dd
		 * @return 字节编码
		 */
		@Override
		public byte[] format2ByteArray(Object content) {
			String strContent = (String) content;
			String[] date = strContent.trim().split("-");
			int intD = 0;
			try {
				// "2023-05-17" packs to (23<<9)|(5<<5)|17 = 11953; only a NumberFormatException
				// turns into an empty array.
				intD = ((Integer.parseInt(date[0]) - 2000) << 9) | (Integer.parseInt(date[1]) << 5) | Integer.parseInt(date[2]);
				return CommonUtil.charToByteArray(intD);
			} catch (NumberFormatException e) {
				return new byte[0];
			}
		}
	}

	public static class Temp2NormalUnitSwitch implements UnitSwitch {
		private final static int ZERO = 2731;

		@Override
		public float mill2Normal(int mill, int point) {
			// Tenths offset by ZERO: 2981 gives 25.0, and normal2Mill(25.0) gives 2981 again.
			return (float) (mill - ZERO) / 10f;
		}

		@Override
		public int normal2Mill(float normal) {
			return (int) (normal * 10f + ZERO);
		}
	}

	public static class TenMill2NormalUnitSwitch implements UnitSwitch {

		@Override
		public float mill2Normal(int mill, int point) {
			// Hundredths: 1234 gives 12.34; encoding truncates toward zero.
			return (float) mill / 100f;
		}

		@Override
		public int normal2Mill(float normal) {
			return (int) (normal * 100f);
		}
	}

	public static class TenMill2NormalUnitSwitch2 implements UnitSwitch {

		@Override
		public float mill2Normal(int mill, int point) {
			// Decoding drops the sign while encoding negates, so 15.0 encodes to -1500, and both
			// -1500 and 1500 decode to 15.0.
			return (float) Math.abs(mill) / 100f;
		}

		@Override
		public int normal2Mill(float normal) {
			return (int) (-normal * 100f);
		}
	}

	public static class Mill2NormalUnitSwitch implements UnitSwitch {

		@Override
		public float mill2Normal(int mill, int point) {
			return (float) mill / 1000f;
		}

		@Override
		public int normal2Mill(float normal) {
			return (int) (normal * 1000f);
		}
	}

	public static class TwoCmdValueFormat implements FormatCMDParam {
		BMSBatchExecCMDEntity highCmdEntity;

		public TwoCmdValueFormat(BMSBatchExecCMDEntity cmdEntity) {
			highCmdEntity = cmdEntity;
		}

		@Override
		public Integer format(byte[] content) {
			// The second byte goes into the entity as a signed byte and the first is returned
			// unsigned; both bytes must be present.
			highCmdEntity.setVal(content[1]);
			return content[0] & 0xFF;
		}

		@Override
		public byte[] format2ByteArray(Object content) {
			float value = Float.parseFloat(content.toString().trim());
			// The value is truncated to int and becomes the high byte, with the entity's
			// getMillVal() as the low byte: "3" with 5 gives 0x0305 = 773.
			return CommonUtil.charToByteArray(((int) value << 8) | highCmdEntity.getMillVal());
		}
	}

	public static class SensorResistorUnitSwitch implements UnitSwitch {

		@Override
		public float mill2Normal(int mill, int point) {
			return (float) mill / 10f;
		}

		@Override
		public int normal2Mill(float normal) {
			return (int) (normal * 10f);
		}
	}

	public static class TenUnitSwitch implements UnitSwitch {

		@Override
		public float mill2Normal(int mill, int point) {
			return mill / 10f;
		}

		@Override
		public int normal2Mill(float normal) {
			return (int) (normal * 10);
		}
	}


	public interface UnitSwitch {
		float mill2Normal(int mill, int point);

		int normal2Mill(float normal);
	}

	/**
	 * Implementations here use the raw type, so format2ByteArray gets Object and converts it by
	 * toString() or a cast.
	 */
	public interface FormatCMDParam<T> {
		/**
		 * 将byte数组转换为任意数据类型
		 *
		 * @param content 目标数组
		 * @return 转换结果
		 */
		T format(byte[] content);

		/**
		 * 将任意数据类型转换为byte数组
		 *
		 * @return 字节编码
		 */
		byte[] format2ByteArray(T content);

	}
}
