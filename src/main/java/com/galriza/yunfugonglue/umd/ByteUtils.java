/*
 * Turns raw little-endian bytes into ints and UTF-16LE characters.
 */
package com.galriza.yunfugonglue.umd;

/**
 * 本类提供字节数组处理的常用方法
 * 
 */
public final class ByteUtils {

	/**
	 * 将字节数组按每四个字节为一个整数，转换为小端排列的整数数组
	 */
	public static int[] toIntArray(byte[] bytes) {
		int[] outs = null;
		// Fewer than 4 bytes yields null; trailing bytes past a multiple of 4 are dropped, e.g. 10
		// bytes give 2 ints.
		if (bytes != null && bytes.length >= 4) {
			byte[] temp = new byte[4];
			int i = 0;
			outs = new int[bytes.length / 4];
			for (int j = 0; j < outs.length; j++) {
				System.arraycopy(bytes, i, temp, 0, 4);
				i += 4;
				outs[j] = toLittleEndianInt(temp);
			}
		}
		return outs;
	}

	/**
	 * 将字节数组转换成小端排列的整数数值
	 */
	public static int toLittleEndianInt(byte[] bytes) {
		// Lower bytes are masked with 0xff so their sign doesn't spread; e.g. {0xFF,0,0,0} gives
		// 255, not -1.
		int value = (((bytes[3] << 24) | ((bytes[2] & 0xff) << 16)) | ((bytes[1] & 0xff) << 8)) | (bytes[0] & 0xff);
		return value;
	}

	/**
	 * 将字节数组转换成字符串
	 */
	public static String decodeString(byte[] bytes) {
		return new String(decodeChars(bytes));
	}

	/**
	 * 将字节数组转换成字符序列
	 */
	private static char[] decodeChars(byte[] bytes) {
		char[] chars = new char[bytes.length / 2];
		int index = 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (((bytes[index + 1] & 0xff) << 8) + (bytes[index] & 0xff));
			// U+2029 paragraph separators become newlines.
			if (chars[i] == 0x2029) {
				chars[i] = '\n';
			}
			index += 2;
		}
		return chars;
	}
}
