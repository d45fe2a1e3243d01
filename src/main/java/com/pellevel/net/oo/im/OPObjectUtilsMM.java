/*
 * Reads and writes typed field values directly in a memory-mapped buffer, using each scheme
 * field's value type code, length and offset. The private getValue backs both public readers.
 * getRangeValue additionally maps single-byte codes to names from the field's value range, and
 * putValue does the reverse mapping when writing. Unknown type codes are logged, so a read yields
 * null and a write changes nothing.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.exception.business.NoFieldDefinedException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.utils.OPObjectUtils;
import com.pellevel.net.utils.ReaderUtils;
import com.pellevel.net.utils.UUtils;

import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;

/*
 * 针对于MappedByteBuffer的方法应用
 */
public class OPObjectUtilsMM extends OPObjectUtils {

	/**
	 * byte size
	 */
	public final static int SIZE_BYTE = 1;

	/**
	 * float size
	 */
	public final static int SIZE_FLOAT = 4;

	/**
	 * short size
	 */
	public final static int SIZE_SHORT = 2;

	/**
	 * status's size
	 */
	public final static int SIZE_STATE = 1;

	/**
	 * int size
	 */
	public final static int SIZE_INTEGER = 4;

	public final static byte STAT_DELETE = 0x1;

	/**
	 * 正常状态
	 */
	public final static byte STAT_NORMAL = 0x0;

	/*
	 * 获得对应类型的值
	 */
	private static Object getValue(OPSchemeField field, MappedByteBuffer mbb,
			String charsetName, boolean isRange) {
		int valueType = field.getValueType();
		int offset = field.getOffset() + 1;
		// Moves the buffer's shared position; each read leaves it just past the field.
		mbb.position(offset);
		byte[] bytes = null;
		switch (valueType) {
		/*
		 * 一个字节
		 */
		case 1:
			bytes = new byte[SIZE_BYTE];
			mbb.get(bytes);
			int value = ReaderUtils.getByte(bytes, 0);
			if (isRange) {
				String valueRange = field.getValueRange();
				if (!UUtils.isEmpty(valueRange)) {
					// Range entries are comma-separated code=name pairs, so with "0=A,1=B" a
					// stored byte 1 returns "B". With no match, the numeric Integer is returned.
					String[] strs = valueRange.split(",");
					for (int i = 0; i < strs.length; i++) {
						String str = strs[i];
						String[] nameValue = str.split("=");
						if (nameValue[0].equals(String.valueOf(value)))
							return nameValue[1];
					}
				}
			}
			return new Integer(value);
		/*
		 * 两个字节
		 */
		case 2:
			bytes = new byte[SIZE_SHORT];
			mbb.get(bytes);
			return new Integer(ReaderUtils.getShort(bytes, 0));
		/*
		 * 四个字节
		 */
		case 3:
			bytes = new byte[SIZE_INTEGER];
			mbb.get(bytes);
			return new Integer(ReaderUtils.getLong(bytes, 0));
		/*
		 * 四个字节
		 */
		case 4:
			bytes = new byte[SIZE_FLOAT];
			mbb.get(bytes);
			return new Float(ReaderUtils.getFloat(bytes, 0));
		/*
		 * 字符串
		 */
		case 5:
			// String and binary types use the field's own length instead of a fixed size.
			bytes = new byte[field.getLength()];
			mbb.get(bytes);
			return ReaderUtils.getString(bytes, 0, field.getLength(),
					charsetName);
		/*
		 * 四个字节
		 */
		case 9:
			bytes = new byte[SIZE_INTEGER];
			mbb.get(bytes);
			return new Integer(ReaderUtils.getLong(bytes, 0));
		/*
		 * 二进制数据
		 */
		case 10:
			bytes = new byte[field.getLength()];
			mbb.get(bytes);
			return octet2hex(bytes, 0, field.getLength());

		default:
			OPLogger.error(new NoFieldDefinedException(field.getName(),
					valueType));
			return null;
		}
	}

	/**
	 * 获得字段值
	 * 
	 * @param field
	 * @param mbb
	 * @param charsetName
	 * @return
	 */
	public static Object getValue(OPSchemeField field, MappedByteBuffer mbb,
			String charsetName) {
		return getValue(field, mbb, charsetName, false);
	}

	/**
	 * 获得一个整形的range值
	 * 
	 * @param field
	 * @param mbb
	 * @param charsetName
	 * @return
	 */
	public static Object getRangeValue(OPSchemeField field, MappedByteBuffer mbb,
			String charsetName) {
		return getValue(field, mbb, charsetName, true);
	}
	
	/**
	 * 在MappedByteBuffer里面写入字段值
	 * 
	 * @param field
	 * @param mbb
	 * @param value
	 */
	public static void putValue(OPSchemeField field, MappedByteBuffer mbb,
			Object value) {
		// Applies the same one-byte shift as reads, so values land where getValue looks for them.
		int off = field.getOffset() + 1;
		int length = field.getLength();
		int valueType = field.getValueType();
		/*
		 * 不需要检验字节类型是否正确，数组越界 是 说明定义的字节类型错误
		 */
		switch (valueType) {
		/*
		 * 一个字节
		 */
		case 1:
			String valueRange = field.getValueRange();
			if (!UUtils.isEmpty(valueRange)) {
				String[] strs = valueRange.split(",");
				for (int i = 0; i < strs.length; i++) {
					String str = strs[i];
					String[] nameValue = str.split("=");
					// Matches the value's text against the names, so "B" with "0=A,1=B" writes
					// code 1. Otherwise the text must parse as a byte.
					if (nameValue[1].equals(value.toString())) {
						mbb.position(off);
						mbb.put((byte) Integer.parseInt(nameValue[0]));
						return;
					}
				}
			}
			mbb.position(off);
			mbb.put(Byte.parseByte(value.toString()));
			return;
		/*
		 * 两个字节
		 */
		case 2:
			// Absolute puts here leave the buffer position unchanged, unlike the relative puts of
			// types 1 and 5.
			mbb.putShort(off, Short.parseShort(value.toString()));
			return;
		/*
		 * 四个字节
		 */
		case 3:
			// Parsing through Double accepts decimal text and truncates toward zero, so "3.7"
			// writes 3.
			mbb.putInt(off, Double.valueOf(value.toString()).intValue());
			return;
		/*
		 * 四个字节
		 */
		case 4:
			mbb.putFloat(off, Float.parseFloat(value.toString()));
			return;
		/*
		 * 字符串
		 */
		case 5:
			String sValue = (String) value;
			// The new array is zero-filled, so the encoded string is cut or padded to the field
			// length. For example, 3 encoded bytes in a 5-byte field leave 2 trailing zeros.
			byte[] toWrite = new byte[length];
			byte[] encoded = null;
			try {
				encoded = sValue
						.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.arraycopy(encoded, 0, toWrite, 0, Math.min(encoded.length, length));
			mbb.position(off);
			mbb.put(toWrite);
			return;
		/*
		 * 四个字节
		 */
		case 9:
			long longValue = Long.valueOf(value.toString());
			// Only the low 32 bits of the parsed long are stored, matching the four-byte read.
			mbb.putInt(off, new Long(longValue).intValue());
			return;
		default:
			OPLogger.error(new NoFieldDefinedException(field.getName(),
					valueType));
			return;

		}
	}

}
