/*
 * Encodes strings and keys for requests and converts between point type codes, type names and
 * template IDs. A template ID is the type code plus RT_AX_TYPE_ID.
 */
package com.pellevel.net.utils;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.common.OPPrimeKey;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 协议辅助: C字符串(数据库字符集编码, 以0结尾), 主键, 点类型转换
 */
public class OPProtocolUtils {

	// 下标即 RT 类型 0..4, 模板ID = RT_AX_TYPE_ID + 下标
	private static final String[] TYPE_NAMES = { "AX", "DX", "I2", "I4", "R8" };

	public static void writeCString(DataOutputStream out, String s, String charsetName) throws IOException {
		// Bytes come from the named charset, so a multi-byte character takes several bytes before
		// the 0 terminator.
		out.write(s.getBytes(charsetName));
		out.writeByte(0);
	}

	public static int getPrimeKeyFlag(OPPrimeKey key) {
		return key.isName() ? OPNetConst.REQUEST_FLAG_NAME : OPNetConst.REQUEST_FLAG_ID;
	}

	/**
	 * 按名称写C字符串, 按ID写int
	 */
	public static void writePrimeKeyFlag(DataOutputStream out, OPPrimeKey key, String charsetName) throws IOException {
		if (key.isName()) {
			writeCString(out, key.name, charsetName);
		} else {
			// The flag from getPrimeKeyFlag tells the server which form follows, so both must be
			// built from the same key.
			out.writeInt(key.id);
		}
	}

	public static void writePrimeKeyFlag(DataOutputStream out, OPPrimeKey[] keys, String charsetName) throws IOException {
		for (OPPrimeKey key : keys) {
			writePrimeKeyFlag(out, key, charsetName);
		}
	}

	public static byte getTypeFromTemplateID(int templateID) {
		// Cast to byte. Example: RT_AX_TYPE_ID + 3 gives 3, which is I4.
		return (byte) (templateID - OPNetConst.RT_AX_TYPE_ID);
	}

	public static int getTemplateIDFromType(int type) {
		return OPNetConst.RT_AX_TYPE_ID + type;
	}

	/**
	 * Case-insensitive. "r8" gives RT_AX_TYPE_ID + 4, and an unknown name gives -1.
	 */
	public static int getTemplateIDFromTypeName(String typeName) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equalsIgnoreCase(typeName)) {
				return getTemplateIDFromType(i);
			}
		}
		return -1;
	}

	/**
	 * @param type RT 值的字符串 "0".."4"
	 */
	public static String getTypeNameFromID(String type) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			// Exact string match, so " 1" or "01" returns null.
			if (String.valueOf(i).equals(type)) {
				return TYPE_NAMES[i];
			}
		}
		return null;
	}

	public static String getTypeNameFromTemplateID(int templateID) {
		// Example: RT_AX_TYPE_ID + 1 gives DX, while an offset outside 0..4 gives null.
		return getTypeNameFromID(String.valueOf(getTypeFromTemplateID(templateID)));
	}
}
