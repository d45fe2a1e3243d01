/*
 * Decodes big-endian values from server byte arrays and reads length-prefixed strings from a
 * DataInputStream.
 */
package com.pellevel.net.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 读服务器数据: 字节数组均为大端
 */
public class ReaderUtils {

	/**
	 * 服务器写出的字符串: 无符号short长度, 后跟按字符集编码的字节
	 */
	public static String readUTF(DataInputStream in, String charsetName) throws IOException {
		// readFully blocks until every byte arrives or throws EOFException, so a short stream
		// never yields a partial string.
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, charsetName);
	}

	public static int getByte(byte[] b, int off) {
		return b[off] & 0xff;
	}

	public static short getShort(byte[] b, int off) {
		// The high byte keeps its sign and the low byte is masked, so bytes FF FE give -2.
		return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
	}

	public static int unSignedShort(byte[] b, int off) {
		return getShort(b, off) & 0xffff;
	}

	public static short signedShort(byte[] b, int off) {
		return getShort(b, off);
	}

	public static int getLong(byte[] b, int off) {
		// Reads 4 bytes into an int; 00 00 01 00 gives 256.
		return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static int signedLong(byte[] b, int off) {
		return getLong(b, off);
	}

	public static float getFloat(byte[] b, int off) {
		return Float.intBitsToFloat(getLong(b, off));
	}

	public static float signedFloat(byte[] b, int off) {
		return getFloat(b, off);
	}

	public static double signedDouble(byte[] b, int off) {
		// The low word is masked to unsigned so its sign bit does not fill the high word.
		return Double.longBitsToDouble(((long) getLong(b, off) << 32) | (getLong(b, off + 4) & 0xffffffffL));
	}

	/**
	 * C字符串: 截到第一个0
	 */
	public static String getString(byte[] b, int off, int len, String charsetName) {
		int end = off;
		while (end < off + len && b[end] != 0) {
			end++;
		}
		// The trim also drops leading and trailing spaces from fixed-width fields.
		return new String(b, off, end - off, Charset.forName(charsetName)).trim();
	}
}
