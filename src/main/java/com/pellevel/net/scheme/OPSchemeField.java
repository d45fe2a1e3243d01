/*
 * Describes one field of a record: its name, text, style, value type, byte offset and length, key
 * and access flags, level, default value and value range. read fills every property from a binary
 * stream, and toString prints them as one XML-like element.
 */
package com.pellevel.net.scheme;

import com.pellevel.net.utils.ReaderUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class OPSchemeField implements Serializable {
	private static final long serialVersionUID = 479731853936686685L;
	/**
	 * 字段名
	 */
	private String name;
	/**
	 * 字段描述
	 */
	private String desc;
	/**
	 * 分类
	 */
	private int style;
	/**
	 * 类型
	 */
	private int valueType;
	/**
	 * 偏移量
	 */
	private int offset;
	/**
	 * 长度
	 */
	private int length;
	/**
	 * 主键
	 */
	private boolean unique;
	/**
	 * 可读写
	 */
	private boolean access;
	/**
	 * 等级
	 */
	private byte level;
	/**
	 * 默认值
	 */
	private String defaultValue;
	/**
	 * 数值范围限制
	 */
	private String valueRange;

	public OPSchemeField() {

	}

	public OPSchemeField(String name, String desc, int style, int valueType, int offset, int length,
			boolean unique, boolean access, byte level, String defaultValue, String valueRange) {
		super();
		this.name = name;
		this.desc = desc;
		this.style = style;
		this.valueType = valueType;
		this.offset = offset;
		this.length = length;
		this.unique = unique;
		this.access = access;
		this.level = level;
		this.defaultValue = defaultValue;
		this.valueRange = valueRange;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isAccess() {
		return access;
	}

	public void setAccess(boolean access) {
		this.access = access;
	}

	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getValueRange() {
		return valueRange;
	}

	public void setValueRange(String valueRange) {
		this.valueRange = valueRange;
	}

	/**
	 * Only a style of exactly 1 counts as static.
	 */
	public boolean isStatic() {
		return this.style == 1;
	}

	public void read(DataInputStream in, String charsetName) throws IOException {
		// The stream must hold the values in this exact order: two strings, four ints, two
		// booleans, one byte and two strings. Any other order shifts every later value.
		this.name = ReaderUtils.readUTF(in, charsetName);
		this.desc = ReaderUtils.readUTF(in, charsetName);
		// DataInputStream reads each int as 4 big-endian bytes.
		this.style = in.readInt();
		this.valueType = in.readInt();
		this.offset = in.readInt();
		this.length = in.readInt();
		this.unique = in.readBoolean();
		this.access = in.readBoolean();
		this.level = in.readByte();
		this.defaultValue = ReaderUtils.readUTF(in, charsetName);
		this.valueRange = ReaderUtils.readUTF(in, charsetName);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces, for example, <Field name='TM' desc='...' style='1' ... valueRange='...'/>.
		// Values are inserted as they are, and null shows as "null".
		sb.append("<Field");
		sb.append(" name='").append(this.name).append("'");
		sb.append(" desc='").append(this.desc).append("'");
		sb.append(" style='").append(this.style).append("'");
		sb.append(" valueType='").append(this.valueType).append("'");
		sb.append(" offset='").append(this.offset).append("'");
		sb.append(" length='").append(this.length).append("'");
		sb.append(" unique='").append(this.unique).append("'");
		sb.append(" access='").append(this.access).append("'");
		sb.append(" level='").append(this.level).append("'");
		sb.append(" defaultValue='").append(this.defaultValue).append("'");
		sb.append(" valueRange='").append(this.valueRange).append("'/>");
		return sb.toString();
	}
}
