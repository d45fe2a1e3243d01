/*
 * Declares a user account contract covering identity, a password digest, and integer access levels
 * held globally and per auth_name; its setters may fail with UsersException.
 */
package com.pellevel.net.security;

import com.pellevel.net.exception.io.UsersException;

import java.util.Map;

public interface User
{
	public String getName();

	public String getHost();

	public String getFullName();

	public void changePassword(String new_pd) throws UsersException;

	public String getPasswordDigest();

	public int getGlobalAccess();

	public void setGlobalAccess(int status) throws UsersException;

	public int getAccess(String auth_name);

	public void setAccess(String auth_name, int status) throws UsersException;

	/**
	 * The Map is raw, so this interface does not fix its key or value types.
	 */
	public Map getAccessList();
	
}
