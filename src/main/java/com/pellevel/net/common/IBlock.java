/*
 * Field-level contract for a schema-described byte record: values are read or written by field
 * name, and the raw bytes and the template can be fetched or replaced.
 */
package com.pellevel.net.common;

import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.io.Serializable;

public interface IBlock extends Serializable {

	public Object getValue(String fieldName);

	public Object getRangeValue(String fieldName);

	public void putValue(String fieldName, Object value);

	public OPSchemeNodeTemplate getFieldTemp();

	public byte[] getBytes();

	public void setBytes(byte[] bytes);

	public int getTemplateID();
}
