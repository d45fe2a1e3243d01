/*
 * Adapts a security User to OPUser. Getters delegate to the wrapped user, setters call it and
 * print any UsersException instead of throwing it, and getValue maps field names
 * case-insensitively. OPSecurityImpl.updateUser copies the access list of the cached User, which
 * these wrappers share, before sending.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.oo.OPUser;
import com.pellevel.net.security.User;

import java.util.Map;

/**
 * 对象接口的用户: net.security 的用户, 字段为 Name, Host, FullName, PasswordDigest, GlobalAccess, AccessList
 */
public class OPUserImpl extends OPSecurityBlock implements OPUser {

	/**
	 * Must be set through setUser before use, since every getter dereferences it.
	 */
	User user;

	public void setUser(User user) {
		this.user = user;
	}

	public String getName() {
		return user.getName();
	}

	public String getHost() {
		return user.getHost();
	}

	public String getFullName() {
		return user.getFullName();
	}

	/**
	 * A rejected password is printed and swallowed, so the caller sees no failure.
	 */
	public void setPassword(String password) {
		try {
			user.changePassword(password);
		} catch (UsersException e) {
			e.printStackTrace();
		}
	}

	public String getPasswordDigest() {
		return user.getPasswordDigest();
	}

	public int getGlobalAccess() {
		return user.getGlobalAccess();
	}

	public void setGlobalAccess(int globalAccess) {
		try {
			user.setGlobalAccess(globalAccess);
		} catch (UsersException e) {
			e.printStackTrace();
		}
	}

	public int getAccess(String name) {
		return user.getAccess(name);
	}

	public void setAccess(String name, int access) {
		try {
			user.setAccess(name, access);
		} catch (UsersException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Integer> getAccessList() {
		return user.getAccessList();
	}

	public Object getValue(String fieldName) {
		if ("Name".equalsIgnoreCase(fieldName)) return getName();
		if ("Host".equalsIgnoreCase(fieldName)) return getHost();
		if ("FullName".equalsIgnoreCase(fieldName)) return getFullName();
		if ("PasswordDigest".equalsIgnoreCase(fieldName)) return getPasswordDigest();
		if ("GlobalAccess".equalsIgnoreCase(fieldName)) return getGlobalAccess();
		// Returns the map exactly as the wrapped user gives it.
		if ("AccessList".equalsIgnoreCase(fieldName)) return getAccessList();
		return null;
	}

	/**
	 * Only GlobalAccess is writable, and its value must be a Number. Other field names are
	 * ignored.
	 */
	public void putValue(String fieldName, Object fieldValue) {
		if ("GlobalAccess".equalsIgnoreCase(fieldName))
			setGlobalAccess(((Number) fieldValue).intValue());
	}
}
