/*
 * Keeps a local copy of the server's groups, users and per-user access lists, lets callers edit
 * that copy, and pushes the edits back. refresh pulls groups, then users, then ACLs through
 * SecurityImpl, reusing existing objects by name. Each edit only sets change-log bits on an
 * OPGroup or OPUser. apply sends deletes, inserts and updates in that order, then access changes,
 * and clears the bits of items whose error is zero after the call.
 */
package com.pellevel.net.security;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.log.OPLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class OPSecurityProtocol implements Security
{
	/**
	 * Privilege bits, ORed into one access value per group; select plus insert, for example, is
	 * 0x0005.
	 */
	public static final int SELECT_ACL		= 0x0001;
	public static final int UPDATE_ACL		= 0x0002;
	public static final int INSERT_ACL		= 0x0004;
	public static final int DELETE_ACL		= 0x0008;
	public static final int READ_ACL		= 0x0010;
	public static final int WRITE_ACL		= 0x0020;
	public static final int CREATE_ACL		= 0x0040;
	public static final int DROP_ACL		= 0x0080;
	public static final int ALTER_ACL		= 0x0100;
	public static final int GRANT_ACL		= 0x0200;
	public static final int RELOAD_ACL 		= 0x0400;
	public static final int SHUTDOWN_ACL	= 0x0800;
	public static final int LOG_ACL			= 0x1000;
	
	/**
	 * Change-log bits kept on each group and user; zero means nothing is pending.
	 */
	public static final int LOG_NONE		= 0x0000;
	public static final int LOG_DELETE		= 0x0001;
	public static final int LOG_INSERT		= 0x0002;
	public static final int LOG_UPDATE		= 0x0004;
	public static final int LOG_ACCESS		= 0x0008;
	
	/**
	 * Lookup table that octet2hex indexes with a 4-bit nibble.
	 */
	public final static byte[] _dig_vec_upper =
	{
	    0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38,
	    0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46
	};
	
	private SecurityImpl server;
	private boolean sync = false;
	/**
	 * Users are keyed by the full name user@host, and groups by name.
	 */
	private Hashtable userList = new Hashtable();
	private Hashtable groupList = new Hashtable();
	/**
	 * Counts groups with a raw id at or above GROUP_BEGIN_ID, plus local adds and minus removes;
	 * addGroup caps it at 32.
	 */
	private int groupSize = 0;

	public OPSecurityProtocol(DataInputStream in, DataOutputStream out)
	{
		server = new SecurityImpl(in,out);
	}
	
	public boolean isSynchronized()
	{
		if (!sync) return sync;
		
		int log = 0;
		// ORs every change log, so any pending bit makes the result false.
		for (Enumeration e = groupList.elements();e.hasMoreElements();) {
			OPGroup g = (OPGroup) e.nextElement();
			log |= g.getLog();
		}
		for (Enumeration e = userList.elements();e.hasMoreElements();) {
			OPUser u = (OPUser) e.nextElement();
			log |= u.getLog();
		}

		return log == 0;
	}
	
	public void refresh() throws SecurityException,IOException,UsersException
	{
		OPLogger.info("Security.refresh ... ");
		Vector v = new Vector();
		server.processGroup(OPNetConst.REQUEST_CMD_SELECT,v);
		Hashtable newlist = new Hashtable();
		groupSize = 0;
		for (Iterator it = v.iterator(); it.hasNext();) {
			OPGroup g = (OPGroup)it.next();
			// Reusing the old object keeps callers' references pointing at the refreshed values;
			// the old map is then dropped, so names the server no longer returns disappear.
			OPGroup o = (OPGroup)groupList.get(g.getName());
			if (o != null) { o.clone(g); g = o; }
			newlist.put(g.getName(),g);
			// Nodes, with raw ids below GROUP_BEGIN_ID, do not count toward the limit in addGroup.
			if (g.getRawId() >= OPGroup.GROUP_BEGIN_ID) groupSize++;
		}
		v.clear();
		this.groupList.clear();
		this.groupList = newlist;
		
		server.processUser(OPNetConst.REQUEST_CMD_SELECT,v);
		newlist = new Hashtable();
		for (Iterator it = v.iterator(); it.hasNext();) {
			OPUser u = (OPUser)it.next();
			OPUser o = (OPUser)userList.get(u.getFullName());
			if (o != null) { o.clone(u); u = o; }
			newlist.put(u.getFullName(),u);
		}
		v.clear();
		this.userList.clear();
		this.userList = newlist;
		
		server.processACL(OPNetConst.REQUEST_CMD_SELECT,v);
		for (Iterator it = v.iterator(); it.hasNext();) {
			User tmp = (User)it.next();
			OPUser user = (OPUser)userList.get(tmp.getFullName());
			if (user != null) {
				// Logging is off while the server's access list is copied in, and it is turned on
				// afterwards.
				user.debug(false);
				Map acl = tmp.getAccessList();
				for (Iterator iter = acl.entrySet().iterator();iter.hasNext();) {
					Map.Entry e = (Map.Entry)iter.next();
					String group = (String) e.getKey();
					int access   = ((Integer)e.getValue()).intValue();
					user.setAccess(group,access);
				}
				// setAccess has set LOG_ACCESS for each copied entry, and that bit is reset here
				// because these values came from the server.
				user.setLog(OPSecurityProtocol.LOG_NONE);
				user.debug(true);
			}
		}
		sync = true;
	}
	
	public void apply() throws SecurityException,IOException
	{
		Vector x = new Vector();
		Vector a = new Vector();
		Vector u = new Vector();
		// Each group goes into one list only, by priority delete, insert, update; a group that was
		// both inserted and renamed is just inserted.
		for (Enumeration e = groupList.elements();e.hasMoreElements();) {
			OPGroup g = (OPGroup) e.nextElement();
			int log = g.getLog();
			if ((log & LOG_DELETE) > 0) { x.add(g); continue; }
			if ((log & LOG_INSERT) > 0) { a.add(g); continue; } 
			if ((log & LOG_UPDATE) > 0) { u.add(g); continue; }
		}
		int num = x.size();
		if (num > 0) {
			server.processGroup(OPNetConst.REQUEST_CMD_DELETE,x);
			for (Iterator it = x.iterator(); it.hasNext();) {
				OPGroup g = (OPGroup)it.next();
				// Only groups whose error is zero leave the map; the others keep LOG_DELETE and
				// are sent again on the next apply.
				if (g.getError() == 0) {
					groupList.remove(g.getName());
				}
			}
		}
		num = a.size();
		if (num > 0) {
			server.processGroup(OPNetConst.REQUEST_CMD_INSERT,a);
			for (Iterator it = a.iterator(); it.hasNext();) {
				OPGroup g = (OPGroup)it.next();
				if (g.getError() == 0) g.setLog(0);
			}
		}
		num = u.size();
		if (num > 0) {
			server.processGroup(OPNetConst.REQUEST_CMD_UPDATE,u);
			for (Iterator it = u.iterator(); it.hasNext();) {
				OPGroup g = (OPGroup)it.next();
				if (g.getError() == 0) g.setLog(0);
			}
		}
		x.clear();
		a.clear();
		u.clear();
		Vector acl = new Vector();
		for (Enumeration e = userList.elements();e.hasMoreElements();) {
			OPUser user = (OPUser) e.nextElement();
			int log = user.getLog();
			// A delete or an insert skips the later checks, but an update and an access change can
			// both be queued for the same user.
			if ((log & LOG_DELETE) > 0) { x.add(user); continue; }
			if ((log & LOG_INSERT) > 0) { 
				a.add(user); 
				// accessCount includes the global entry, so a new user joins the ACL list only
				// when it also has at least one group entry.
				if (user.accessCount() > 1) acl.add(user);
				continue; 
			} 
			if ((log & LOG_UPDATE) > 0) { u.add(user); }
			if ((log & LOG_ACCESS) > 0) { acl.add(user); }
		}
		num = x.size();
		if (num > 0) {
			server.processUser(OPNetConst.REQUEST_CMD_DELETE,x);
			for (Iterator it = x.iterator(); it.hasNext();) {
				OPUser user = (OPUser)it.next();
				if (user.getError() == 0) {					
					userList.remove(user.getFullName());
				}
			}
		}
		num = a.size();
		if (num > 0) {
			server.processUser(OPNetConst.REQUEST_CMD_INSERT,a);
			for (Iterator it = a.iterator(); it.hasNext();) {
				OPUser user = (OPUser)it.next();
				if (user.getError() == 0) {
					// Only LOG_ACCESS is kept, so the ACL step below can still clear it;
					// INSERT|ACCESS 0x000A becomes 0x0008 here and 0 after a clean ACL update.
					int log = (user.getLog() & LOG_ACCESS);
					user.setLog(log);
				}
			}
		}
		num = u.size();
		if (num > 0) {
			server.processUser(OPNetConst.REQUEST_CMD_UPDATE,u);
			for (Iterator it = u.iterator(); it.hasNext();) {
				OPUser user = (OPUser)it.next();
				if (user.getError() == 0) {					
					int log = (user.getLog() & LOG_ACCESS);
					user.setLog(log);
				}
			}
		}
		num = acl.size();
		if (num > 0) {
			server.processACL(OPNetConst.REQUEST_CMD_UPDATE,acl);
			for (Iterator it = acl.iterator(); it.hasNext();) {
				OPUser user = (OPUser)it.next();
				Vector el = user.getErrorList();
				int error = 0;
				// The error list is ORed, and any nonzero entry keeps LOG_ACCESS set so the access
				// change stays pending.
				for (Iterator e = el.iterator(); e.hasNext();) {
					error |= ((Integer)e.next()).intValue();
				}
				if (error == 0) {					
					int log = (user.getLog() & ~LOG_ACCESS);
					user.setLog(log);
				}				
			}			
		}
	}
	
	/**
	 * Maps each global privilege name to its bit, building a new map on each call.
	 */
	public Map getGlobalPrivileges()
	{
		Hashtable m = new Hashtable();
		m.put("select",		new Integer(SELECT_ACL));    //select
		m.put("update",		new Integer(UPDATE_ACL));    //update
		m.put("insert",		new Integer(INSERT_ACL));    //insert
		m.put("delete",		new Integer(DELETE_ACL));    //delete
		m.put("read",		new Integer(READ_ACL));      //read
		m.put("write",		new Integer(WRITE_ACL));     //write
		m.put("create",		new Integer(CREATE_ACL));    //create
		m.put("drop",		new Integer(DROP_ACL));      //drop
		m.put("alter",		new Integer(ALTER_ACL));     //alter
		m.put("grant",		new Integer(GRANT_ACL));     //grant
		m.put("reload",		new Integer(RELOAD_ACL));    //reload
		m.put("shutdown",	new Integer(SHUTDOWN_ACL));  //shutdown
		m.put("log",		new Integer(LOG_ACL));       //log		   
		return m;
	}
	
	/**
	 * Same as the global map, minus the reload, shutdown and log bits.
	 */
	public Map getGroupPrivileges()
	{
		Hashtable m = new Hashtable();
		m.put("select",		new Integer(SELECT_ACL));    //select
		m.put("update",		new Integer(UPDATE_ACL));    //update
		m.put("insert",		new Integer(INSERT_ACL));    //insert
		m.put("delete",		new Integer(DELETE_ACL));    //delete
		m.put("read",		new Integer(READ_ACL));      //read
		m.put("write",		new Integer(WRITE_ACL));     //write
		m.put("create",		new Integer(CREATE_ACL));    //create
		m.put("drop",		new Integer(DROP_ACL));      //drop
		m.put("alter",		new Integer(ALTER_ACL));     //alter
		m.put("grant",		new Integer(GRANT_ACL));     //grant  
		return m;
	}
	
	/**
	 * Returns a new Vector holding every user, including users marked for deletion that have not
	 * been applied yet.
	 */
	public Collection getUsers()
	{
		Vector v = new Vector();
		for (Iterator it = userList.values().iterator(); it.hasNext();) {
			v.add(it.next());
		}
		return v;
	}
	
	public Collection getGroups()
	{
		Vector v = new Vector();
		for (Iterator it = groupList.values().iterator(); it.hasNext();) {
			Group g = (Group)it.next();
			if (g.getName().compareTo("global") != 0) v.add(g);
		}
		return v;		
	}
	
	public boolean addGroup(String name) throws SecurityException
	{
		// The check uses the count before this add, so there are at most 32 groups; re-adding a
		// deleted group is counted too.
		if (groupSize >= 32) throw new SecurityException("too many groups.");
		
		OPGroup g = (OPGroup)groupList.get(name);
		if (g != null) {
			// A live group with this name gives false; a group marked for deletion is restored
			// with the log it had before trash.
			if (!g.isDelete()) return false;
			g.recall();
		} else {
			// Raw id 0 locally; LOG_INSERT queues the group for apply's insert step.
			g = new OPGroup(0, name, LOG_INSERT);
			groupList.put(name, g);
		}
		groupSize++;
		return true;
	}
	
	public boolean removeGroup(String name) throws SecurityException
	{
		OPGroup g = (OPGroup)groupList.get(name);
		if (g == null || g.isDelete()) return false;
		// A group never sent to the server is simply dropped from the map, so apply has nothing to
		// delete for it.
		if ((g.getLog() & LOG_INSERT) > 0) { 
			groupList.remove(name);
		}
		g.trash();
		groupSize--;
		return true;
	}
	
	public boolean updateGroup(String name, String new_name) throws SecurityException
	{
		OPGroup g = (OPGroup)groupList.get(name);
		if (g == null || g.isDelete()) return false;
		// Renaming to the same name is allowed, but renaming onto another existing group fails.
		if (!name.equals(new_name) && groupList.containsKey(new_name)) return false;
		
		// The map key must follow the name, so the entry is removed and put back; setName adds
		// LOG_UPDATE.
		groupList.remove(name);
		g.setName(new_name);
		groupList.put(new_name, g);
		return true;
	}

	public User getCurrentUser()
	{
		return null;
	}
	
	public User getUser(String name, String host) 
	{
		// A null or empty host becomes %, matching how users are keyed; a user marked for deletion
		// reads as absent.
		if (host == null || host.equals("")) host = "%";
		String fullname = name + "@" + host;
		OPUser user = (OPUser)userList.get(fullname);
		return (user != null && !user.isDelete())?user:null;
	}
	
	public static User newUser(String name, byte[] passwd, int access)
	{
		String host = "%";
		int cp = name.indexOf('@');
		if (cp > 0) {
			host = name.substring(cp + 1);
			name = name.substring(0,cp);
		}
		return new OPUser(name, host, passwd, access, LOG_NONE);
	}
	
	public static Group newGroup(int id, String name)
	{
		return new OPGroup(id, name, LOG_NONE);
	}
	
	public User addUser(String name, String host, String password, int access) throws UsersException
	{
		if (host == null || host.equals("")) host = "%";
		String fullname = name + "@" + host;
		OPUser u = (OPUser)userList.get(fullname);
		// An existing live user gives null. A deleted one is restored and takes the new password
		// and access, which set LOG_UPDATE and, if the access differs, LOG_ACCESS.
		if (u != null) {
			if (!u.isDelete()) return null;
			u.recall();
			u.changePassword(password);
			u.setGlobalAccess(access);
			return u;
		}
		
		byte[] p = null;
		// A null or empty password leaves p null, so the user has no password.
		if (password != null && !password.equals("")) {
			try {
				p = makePassword(password);
			} catch (NoSuchAlgorithmException e) {
				UsersException ex = new UsersException(e.getMessage());
				OPLogger.error("UserName:" + name, ex);
				throw ex;
			}
		}
		u = new OPUser(name, host, p, access, LOG_INSERT);
		userList.put(fullname, u);
		return u;
	}
	
	public User removeUser(String name, String host) throws UsersException
	{
		if (host == null || host.equals("")) host = "%";
		String fullname = name + "@" + host;
		OPUser u = (OPUser)userList.get(fullname);
		if (u == null || u.isDelete()) return null;
		
		// A user that was only inserted locally is dropped outright and returned; any other user
		// stays in the map marked LOG_DELETE.
		if ((u.getLog() & LOG_INSERT) > 0) { return (User)userList.remove(fullname); }
		u.trash();
		return u;
	}
	
	public User updateUser(String name, String host, String password, int access) throws UsersException
	{
		if (host == null || host.equals("")) host = "%";
		String fullname = name + "@" + host;
		OPUser u = (OPUser)userList.get(fullname);
		if (u == null || u.isDelete()) return null;
		
		// changePassword always sets LOG_UPDATE, and an empty password clears the stored one.
		u.changePassword(password);
		u.setGlobalAccess(access);
		return u;		
	}
	
	/**
	 * Value of one digit character: '7' gives 7, and 'B' or 'b' gives 11; other characters are not
	 * rejected.
	 */
	private static int charVal(char c) 
	{
        return (c >= '0' && c <= '9') ? c - '0'
            : ((c >= 'A' && c <= 'Z') ? c - 'A' + 10 : c - 'a' + 10);
    }
	
	/**
	 * Writes two bytes for each input byte, high nibble first, each looked up in _dig_vec_upper;
	 * the byte 0x3C uses index 3 and then index 12.
	 */
	static byte[] octet2hex(byte[] octet) 
	{
	    int length = octet.length;
	    byte[] hex = new byte[length * 2];

	    int j = 0;
	    for (int i = 0; i < length; i++) {
	      hex[j++] = _dig_vec_upper[(octet[i] & 0xf0) >>> 4];
	      hex[j++] = _dig_vec_upper[octet[i] & 0x0f];
	    }

	    return hex;
	  }

	  static byte[] hex2octet(byte[] hex) 
	  {
	    // Reads two characters per output byte and ignores an odd trailing character; the input 7F
	    // gives the single byte 0x7F.
	    int length = hex.length / 2;
	    byte[] octet = new byte[length];

	    int j = 0;
	    for (int i = 0; i < length; ++i) {
	      int tmp = charVal((char) hex[j++]);
	      tmp <<= 4;
	      tmp |= charVal((char) hex[j++]);
	      octet[i] = (byte) (tmp & 0xff);
	    }

	    return octet;
	  }
	  
	  /**
	   * Applies SHA-1 twice, the second time to the 20-byte first digest; getBytes uses the
	   * platform default charset.
	   */
	  static byte[] makePassword(String password) throws NoSuchAlgorithmException
	  {
		  MessageDigest md = MessageDigest.getInstance("SHA-1");
		  byte[] stage1 = md.digest(password.getBytes());
		  md.reset();
		  byte[] stage2 = md.digest(stage1);
		  return stage2;
	  }
	  
	  /**
	   * Returns SHA1(seed bytes followed by SHA1(SHA1(password))), XORed byte by byte with
	   * SHA1(password); both are 20 bytes long, so every byte is covered.
	   */
	  static byte[] scramble(String password, String seed) throws NoSuchAlgorithmException
	  {
		  MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
		  byte[] passwordHashStage1 = md.digest(password.getBytes());
		  md.reset();
		  byte[] passwordHashStage2 = md.digest(passwordHashStage1);
		  md.reset();
		
		  byte[] seedAsBytes = seed.getBytes();
		  md.update(seedAsBytes);
		  md.update(passwordHashStage2);
		
		  byte[] toBeXord = md.digest();
		
		  int numToXor = toBeXord.length;
		
		  for (int i = 0; i < numToXor; i++) {
			  toBeXord[i] = (byte) (toBeXord[i] ^ passwordHashStage1[i]);
		  }
		
		  return toBeXord;
	  }

}
