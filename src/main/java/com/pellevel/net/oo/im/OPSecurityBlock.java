/*
 * Base class for user and group blocks. It derives the typed getters from the subclass's getValue
 * and returns null for metadata, raw bytes, dates and byte arrays.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPMetadata;

import java.util.Date;

/**
 * 用户和用户组的 OPBlock: 没有记录, 各字段由 getValue 给出
 */
abstract class OPSecurityBlock implements OPBlock {

	public OPMetadata getMetadata() {
		return null;
	}

	public byte[] getBytes() {
		return null;
	}

	public String getValueString(String fieldName) {
		Object value = getValue(fieldName);
		return value == null ? null : value.toString();
	}

	public Double getValueDouble(String fieldName) {
		Object value = getValue(fieldName);
		// Only Number values convert. A Boolean field such as Node, or a String, yields null
		// instead of failing.
		return value instanceof Number ? ((Number) value).doubleValue() : null;
	}

	public Integer getValueInt(String fieldName) {
		Object value = getValue(fieldName);
		return value instanceof Number ? ((Number) value).intValue() : null;
	}

	public Date getValueDate(String fieldName) {
		return null;
	}

	/**
	 * byteValue narrows, so 300 becomes 44.
	 */
	public Byte getValueByte(String fieldName) {
		Object value = getValue(fieldName);
		return value instanceof Number ? ((Number) value).byteValue() : null;
	}

	public byte[] getValueBytes(String fieldName) {
		return null;
	}
}
