/*
 * Declares a record of named fields that can be read raw or as typed values, written by name,
 * described by metadata and taken as bytes.
 */
package com.pellevel.net.oo;

import java.util.Date;

/** <p>类说明：</p>
 * 底层数据模块的描述信息接口<br>
 */
public interface OPBlock {
	/** 未知值 */
	public static final String UNKNOWN = "n/a";
	/** 异常值 */
	public static final String ERROR = "err";
	/** 是 */
	public static final String YES = "Yes";
	/** 否 */
	public static final String NO = "No";
	/**
	 * <p>方法说明：</p>
	 * 根据字段名称获得字段对应的值<br>
	 * @param fieldName
	 * @return
	 */
	Object getValue(String fieldName);
	void putValue(String fieldName,Object fieldValue);
	OPMetadata getMetadata();
	byte[] getBytes();
	/**
	 * Typed reads of one field by name; the conversion is up to each implementation.
	 */
	String getValueString(String fieldName);
	Double getValueDouble(String fieldName);
	Integer getValueInt(String fieldName);
	Date getValueDate(String fieldName);
	Byte getValueByte(String fieldName);
	byte[] getValueBytes(String fieldName);
}
