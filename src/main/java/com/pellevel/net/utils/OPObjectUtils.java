/*
 * Reads and writes typed field values inside a record's byte array, taking each field's offset,
 * length and type code from its OPSchemeField. getValue and getRangeValue decode, putValue
 * encodes, and both log a NoFieldDefinedException for an unknown type code. Enum fields (type 1)
 * map between byte codes and names through the field's comma-separated "value=name" range string.
 * octet2hex renders raw bytes as upper-case hex text.
 */
package com.pellevel.net.utils;

import com.pellevel.net.exception.business.NoFieldDefinedException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPSchemeField;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/*
 * 记录字段的读写: 字段在 bytes[offset, offset+length), 大端
 * 类型: 1 byte, 2 short, 3 int, 4 float(长度8为double), 5 字符串, 9 时间(int 秒),
 * 10 二进制, 11 时间(double 秒, 读出为 long 毫秒, 写入 Long 为毫秒)
 */
public class OPObjectUtils {

	/**
	 * Indexed by a 4-bit nibble, 0..15.
	 */
	private static final byte[] HEX = "0123456789ABCDEF".getBytes();

	/**
	 * Protected rather than private, so subclasses remain possible while the members stay static.
	 */
	protected OPObjectUtils() {
	}

	private static Object getValue(OPSchemeField field, byte[] bytes, String charsetName, boolean isRange) {
		int off = field.getOffset();
		int length = field.getLength();
		int valueType = field.getValueType();
		switch (valueType) {
		case 1:
			int value = ReaderUtils.getByte(bytes, off);
			if (isRange) {
				String valueRange = field.getValueRange();
				if (!UUtils.isEmpty(valueRange)) {
					// Entries are matched on the decimal text of the byte. With range "0=Off,1=On"
					// and byte 1 the result is "On"; with no match the number itself is returned
					// as an Integer.
					for (String str : valueRange.split(",")) {
						String[] nameValue = str.split("=");
						if (nameValue[0].trim().equals(String.valueOf(value)))
							return nameValue[1].trim();
					}
				}
			}
			return new Integer(value);
		case 2:
			return new Integer(ReaderUtils.getShort(bytes, off));
		case 3:
		case 9:
			return new Integer(ReaderUtils.getLong(bytes, off));
		case 4:
			// The field length alone picks the width: 8 bytes is a double, anything else is read
			// as a float.
			if (length == 8)
				return new Double(ReaderUtils.signedDouble(bytes, off));
			return new Float(ReaderUtils.getFloat(bytes, off));
		case 5:
			return ReaderUtils.getString(bytes, off, length, charsetName);
		case 10:
			return Arrays.copyOfRange(bytes, off, off + length);
		case 11:
			// Seconds become rounded milliseconds: 1.2345 s gives 1234.5, which rounds to 1235.
			return new Long(Math.round(ReaderUtils.signedDouble(bytes, off) * 1000));
		default:
			OPLogger.error(new NoFieldDefinedException(field.getName(), valueType));
			return null;
		}
	}

	public static Object getValue(OPSchemeField field, byte[] bytes, String charsetName) {
		return getValue(field, bytes, charsetName, false);
	}

	/**
	 * 枚举字段(类型1)按 valueRange "值=名称,..." 取名称
	 */
	public static Object getRangeValue(OPSchemeField field, byte[] bytes, String charsetName) {
		return getValue(field, bytes, charsetName, true);
	}

	/**
	 * 写字段值: 数字, 数字字符串或枚举名称; null 不写
	 */
	public static void putValue(OPSchemeField field, byte[] bytes, Object value, String charsetName) {
		if (value == null) {
			return;
		}
		int length = field.getLength();
		int valueType = field.getValueType();
		// The wrapped buffer starts at the field offset and is limited to the field length,
		// big-endian by default. A put that runs past the field throws BufferOverflowException
		// instead of touching the next field.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, field.getOffset(), length);
		switch (valueType) {
		case 1:
			String valueRange = field.getValueRange();
			if (!UUtils.isEmpty(valueRange)) {
				for (String str : valueRange.split(",")) {
					String[] nameValue = str.split("=");
					if (nameValue.length > 1 && nameValue[1].trim().equals(value.toString())) {
						buffer.put((byte) Integer.parseInt(nameValue[0].trim()));
						return;
					}
				}
			}
			// intValue drops the fraction and the cast keeps the low 8 bits: "2.9" writes 2, and
			// 300 writes 44.
			buffer.put((byte) toDouble(value).intValue());
			return;
		case 2:
			buffer.putShort((short) toDouble(value).intValue());
			return;
		case 3:
		case 9:
			buffer.putInt(toDouble(value).intValue());
			return;
		case 4:
			if (length == 8)
				buffer.putDouble(toDouble(value));
			else
				buffer.putFloat(toDouble(value).floatValue());
			return;
		case 5:
		case 10:
			// The value is zero-padded or cut to the field length: "AB" in a 4-byte field writes
			// 'A','B',0,0.
			byte[] toWrite = new byte[length];
			byte[] encoded = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(Charset.forName(charsetName));
			System.arraycopy(encoded, 0, toWrite, 0, Math.min(encoded.length, length));
			buffer.put(toWrite);
			return;
		case 11:
			// Long 为毫秒(同 getValue 读出的), 其余为秒
			buffer.putDouble(value instanceof Long ? (Long) value / 1000.0 : toDouble(value));
			return;
		default:
			OPLogger.error(new NoFieldDefinedException(field.getName(), valueType));
		}
	}

	private static Double toDouble(Object value) {
		// Any value whose toString parses is accepted, so both Number and numeric String work;
		// surrounding spaces are trimmed first.
		return Double.valueOf(value.toString().trim());
	}

	/**
	 * 二进制转为十六进制大写字符
	 */
	public static byte[] octet2hex(byte[] octet, int off, int len) {
		byte[] hex = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			// Masking before the unsigned shift keeps negative bytes in range: (byte)0xF0 yields
			// 'F','0', and 0x3A yields '3','A'.
			hex[i * 2] = HEX[(octet[off + i] & 0xf0) >>> 4];
			hex[i * 2 + 1] = HEX[octet[off + i] & 0x0f];
		}
		return hex;
	}
}
