package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPGroup;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.security.Group;

import java.util.Date;

/**
 * 对象接口的用户组: net.security 的组, 字段为 ID, Name, Node
 */
public class OPGroupImpl implements OPGroup {

	Group group;

	public void setGroup(Group group) {
		this.group = group;
	}

	public Integer getID() {
		return group.getId();
	}

	public String getName() {
		return group.getName();
	}

	public boolean isNode() {
		return group.isNode();
	}

	public Object getValue(String fieldName) {
		if ("ID".equalsIgnoreCase(fieldName)) return getID();
		if ("Name".equalsIgnoreCase(fieldName)) return getName();
		if ("Node".equalsIgnoreCase(fieldName)) return isNode();
		return null;
	}

	public void putValue(String fieldName, Object fieldValue) {
	}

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
		return value instanceof Number ? ((Number) value).doubleValue() : null;
	}

	public Integer getValueInt(String fieldName) {
		Object value = getValue(fieldName);
		return value instanceof Number ? ((Number) value).intValue() : null;
	}

	public Date getValueDate(String fieldName) {
		return null;
	}

	public Byte getValueByte(String fieldName) {
		Object value = getValue(fieldName);
		return value instanceof Number ? ((Number) value).byteValue() : null;
	}

	public byte[] getValueBytes(String fieldName) {
		return null;
	}
}
