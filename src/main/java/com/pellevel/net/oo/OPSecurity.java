/*
 * Client view of users, groups and privileges on the server. refresh reloads the security data.
 * Users are found by name and host, and groups by name or ID. Most calls can fail with
 * OPException.
 */
package com.pellevel.net.oo;

import java.util.List;
import java.util.Map;

/**
 * 权限对象，不同对象有各种权限。
 *
 */
public interface OPSecurity
{
	public abstract OPUser getCurrentUser();

	/*** 从服务器获取最新的安全数据*/
	public abstract void refresh() throws OPException;

	public abstract Map<String, Integer> getGlobalPrivileges();

	public abstract Map<String, Integer> getGroupPrivileges();

	public abstract List<OPUser> getUsers() throws OPException;

	public abstract List<OPGroup> getGroups() throws OPException;

	public abstract OPGroup getGroup(int id) throws OPException;

	public abstract OPGroup getGroup(String name) throws OPException;

	public abstract OPGroup insertGroup(String name) throws OPException;

	public abstract void deleteGroup(String name) throws OPException;

	public abstract OPGroup updateGroup(String name, String newName) throws OPException;

	public abstract OPUser getUser(String name, String host) throws OPException;

	/**
	 * insertUser and updateUser take no host, unlike getUser and deleteUser.
	 */
	public abstract OPUser insertUser(String name, String fullName,
			String password, int globalAccess) throws OPException;

	public abstract void deleteUser(String name, String host) throws OPException;

	public abstract OPUser updateUser(String name, String fullName,
			String password, int globalAccess) throws OPException;
}
