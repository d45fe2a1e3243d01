package com.pellevel.net;

import java.util.Map;

public interface User
{
	public String getName();

	public String getHost();

	public String getFullName();

	public void changePassword(String new_pd);

	public String getPasswordDigest();

	public int getGlobalAccess();

	public void setGlobalAccess(int status);

	public int getAccess(String auth_name);

	public void setAccess(String auth_name, int status);

	public Map getAccessList();
	
}
