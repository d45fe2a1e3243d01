/*
 * Adapts a security Group to the OPGroup block interface. Getters delegate to the wrapped group,
 * and getValue maps field names to them case-insensitively.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPGroup;
import com.pellevel.net.security.Group;


/**
 * 对象接口的用户组: net.security 的组, 字段为 ID, Name, Node
 */
public class OPGroupImpl extends OPSecurityBlock implements OPGroup {

	/**
	 * Must be set through setGroup before any getter, since every getter dereferences it.
	 */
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

	/**
	 * Ignores all writes, so group fields are read-only through this interface.
	 */
	public void putValue(String fieldName, Object fieldValue) {
	}
}
