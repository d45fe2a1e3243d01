/*
 * Declares the edit-and-sync contract for accounts and groups: refresh loads the server state, the
 * add, remove and update calls change only the local copy, and apply sends the pending changes.
 */
package com.pellevel.net.security;

import com.pellevel.net.exception.io.UsersException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface Security
{
	public void refresh() throws SecurityException,IOException,UsersException;
	public void apply() throws SecurityException,IOException;

	public Map 	  getGlobalPrivileges();
	public Map    getGroupPrivileges();
	public Collection getUsers();
	public Collection getGroups();
	public boolean   addGroup(String name) throws SecurityException;
	public boolean   removeGroup(String name) throws SecurityException;
	public boolean   updateGroup(String name, String newName) throws SecurityException;

	public User   getCurrentUser();
	public User   getUser(String name, String host);
	public User   addUser(String name, String host, String password, int access) throws UsersException;
	public User   removeUser(String name, String host) throws UsersException;
	public User   updateUser(String name, String host, String password, int access) throws UsersException;
	
	/**
	 * In OPSecurityProtocol this is true only after a refresh, and only while no change bits are
	 * pending.
	 */
	public boolean isSynchronized();
}
