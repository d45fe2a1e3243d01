/*
 * A user account with a name and host, a full name, a password that is set but read back only as a
 * digest, a global access level, and access levels per group where 0 means no access.
 */
package com.pellevel.net.oo;

import java.util.Map;

/**
 * 用户对象
 *
 */
public interface OPUser extends OPBlock
{
	public abstract String getName();

	public abstract String getHost();

	public abstract String getFullName();

	public abstract void setPassword(String password);

	public abstract String getPasswordDigest();

	public abstract int getGlobalAccess();

	public abstract void setGlobalAccess(int globalAccess);

	/**
	 * 得到用户对某一用户组（或者说组）的权限，0表示没有权限。
	 * 
	 * @return 用户对该用户组的权限。
	 */
	public abstract int getAccess(String name);

	/**
	 * 设置用户对某一用户组的权限。
	 * 
	 * @param name
	 *            用户组（或者说组）的名称。
	 * @param access
	 *            权限，0表示没有权限。
	 */
	public abstract void setAccess(String name, int access);

	/**
	 * 得到用户对所有组的权限列表。
	 * 
	 * @return 用户对所有组的权限列表。
	 */
	public abstract Map<String, Integer> getAccessList();
}
