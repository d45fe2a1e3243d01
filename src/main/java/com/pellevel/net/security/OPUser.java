/*
 * Holds one account's name, host pattern, hashed password and per-group access, plus change-log
 * bits that OPSecurityProtocol reads and clears. The access setters set LOG_ACCESS only on a real
 * change, while changePassword always sets LOG_UPDATE. trash takes a snapshot of the password and
 * access before marking LOG_DELETE, so recall can undo it. compare tests whether a client name and
 * address fit this account.
 */
package com.pellevel.net.security;

import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.log.OPLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class OPUser implements User
{
	private String	 user;
	private String	 host;
	private byte[]   password;
	private int		 global_access;
	private int		 change_log;
	private int		 saved_log;
	private byte[]   saved_password;	// trash() 前的口令和权限, recall() 还原
	private int		 saved_access;
	/**
	 * Copy of accessList taken by trash, for recall to use.
	 */
	private Hashtable savedList;
	/**
	 * Maps group name to access bits; the constructor and setGlobalAccess keep a global entry
	 * equal to global_access.
	 */
	private Hashtable accessList = new Hashtable();
	/**
	 * apply ORs these codes after an ACL update.
	 */
	private Vector   errorList   = new Vector();
	private int		 error;
	/**
	 * When true, the access setters log each call; refresh turns it off while loading.
	 */
	private boolean	 debugging = false;
	
	OPUser(String user, String host, byte[] password, int access, int log)
	{
		this.user = user;
		this.host = host;
		this.password = password;
		this.global_access = access;
		this.change_log = log;
		this.saved_log  = 0;
		accessList.put("global", new Integer(access));
	}

	void clear()
	{
		password = null;
		this.global_access = 0;
		this.accessList.clear();
	}

	/**
	 * Takes the refreshed copy's fields; accessList and errorList become the very same objects,
	 * while the saved state and the debug flag are kept.
	 */
	void clone(OPUser u)
	{
		this.user = u.user;
		this.host = u.host;
		this.password = u.password;
		this.global_access = u.global_access;
		this.change_log = u.change_log;
		this.saved_log  = u.saved_log;
		this.accessList = u.accessList;
		this.errorList  = u.errorList;
		this.error      = u.error;
	}
	
	public String getName()	{ return this.user;}
	public String getHost()	{ return this.host;}
	public String getFullName()	{ return this.user + "@" + this.host;}
	public String getPasswordDigest() 
	{ 
		// A null or empty password gives an empty string; otherwise the result is * followed by
		// two characters per byte, 41 characters for a 20-byte digest.
		if (this.password == null || this.password.length == 0) return "";
		byte[] p = OPSecurityProtocol.octet2hex(this.password);
		String s= "*" + new String(p);
		return s;
	}
	
	public int compare(String client, String client_host) 
	{
		if (!this.user.equals(client)) return -1;
		if (this.host.equals("%")) return 0;
		try 
		{
			int bit = 32;
			String hostname;
			int cp = this.host.indexOf("/");
			if (cp > 0) {
				hostname = this.host.substring(0,cp);
				String m = this.host.substring(cp+1);
				bit = Integer.parseInt(m);
			} else {
				hostname = this.host;
			}
			InetAddress a = InetAddress.getByName(client_host);
			byte[] b = a.getAddress();
			int client_ip = ((b[0]&0xff) << 24) + ((b[1]&0xff) << 16) + ((b[2]&0xff) << 8) + (b[3]&0xff);
			a  = InetAddress.getByName(hostname);
			b  = a.getAddress();
			int user_ip = ((b[0]&0xff) << 24) + ((b[1]&0xff) << 16) + ((b[2]&0xff) << 8) + (b[3]&0xff);
			// bit 0 needs its own case because Java reduces a shift by 32 to a shift by 0, which
			// would give a full mask.
			int mask = (bit == 0)?0:(~((1 << (32-bit)) -1));
			return ((client_ip & mask) == user_ip)?bit:-1;
		}
		catch (UnknownHostException e) {
			OPLogger.error(e);
		}
		return -1;
	}
	
	public int getGlobalAccess()	{ return this.global_access; }
	public void setGlobalAccess(int access) throws UsersException
	{
		if (this.debugging) OPLogger.info("set global access " + this.user + " " + access);
		
		// Unchanged access leaves the log alone, so repeated edits add no pending bit.
		if (this.global_access == access) return;
		this.global_access = access;
		this.accessList.put("global", new Integer(access));
		this.change_log |= OPSecurityProtocol.LOG_ACCESS;		
	}
	
	public void 		 changePassword(String newPassword) throws UsersException
	{
		if (newPassword != null && !newPassword.equals("")) {
			try {
				byte[] p = OPSecurityProtocol.makePassword(newPassword);
				this.password = p;
			} catch (NoSuchAlgorithmException e) {
				UsersException ex = new UsersException(e.getMessage());
				OPLogger.error(ex);
				throw ex;
			}
		} else {
			this.password = null;
		}
		this.change_log |= OPSecurityProtocol.LOG_UPDATE;
	}
	
	public int   getAccess(String name) 
	{
		Integer v = (Integer)this.accessList.get(name);
		if (v != null) return v.intValue();
		return 0;
	}
	
	public void setAccess(String name, int access) throws UsersException
	{
		if (this.debugging) OPLogger.info("set access " + this.user + " " + name + " " + access);
		
		Integer a = (Integer)this.accessList.get(name);
		// An absent group with zero access is not stored and equal values are skipped, so
		// LOG_ACCESS marks only real changes.
		if (a == null && access == 0) return;
		if (a != null && a.intValue() == access) return;
		if (name.equals("global")) this.global_access = access;
		this.accessList.put(name, new Integer(access));
		this.change_log |= OPSecurityProtocol.LOG_ACCESS;
	}
	
	/**
	 * Returns a copy, so a caller's edits do not touch this user or its log.
	 */
	public Map getAccessList()
	{
		Hashtable v = new Hashtable();
		for (Iterator it = this.accessList.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			v.put(e.getKey(),e.getValue());
		}
		return v;
	}
	
	public int    accessCount()		{ return this.accessList.size(); }
	
	public Vector getErrorList()	{ return this.errorList; }
	
	public void	  setError(int i)	{ this.error = i;}
	public int	  getError()		{ return this.error; }
		
	void	setLog(int i)	{ this.change_log = i; }
	int		getLog()		{ return this.change_log; }
	void	trash()
	{
		// The snapshot must come before clear, which empties the live map; the saved log lets
		// recall restore pending insert or update bits.
		this.saved_password = this.password;
		this.saved_access = this.global_access;
		this.savedList = new Hashtable(this.accessList);
		clear(); this.saved_log = this.change_log; this.change_log = OPSecurityProtocol.LOG_DELETE;
	}
	void	recall()
	{
		this.change_log = this.saved_log;
		this.password = this.saved_password;
		this.global_access = this.saved_access;
		this.accessList.putAll(this.savedList);
	}
	boolean isDelete()	{ return (this.change_log & OPSecurityProtocol.LOG_DELETE) != 0; }

	void	debug(boolean onoff) {this.debugging = onoff; }
}
