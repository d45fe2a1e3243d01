/*
 * Exposes server security data as OPUser and OPGroup objects; setServer must be called first.
 * Reads use a cached security snapshot that is fetched on first use. Each change goes through
 * apply, which borrows a pooled connection, refreshes its protocol, edits it, sends it, refreshes
 * again and caches the result. Lookups after a change read that fresh snapshot, so new entries
 * come back with values the server assigned. Every borrowed connection is returned in a finally
 * block.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.oo.OPException;
import com.pellevel.net.oo.OPGroup;
import com.pellevel.net.oo.OPSecurity;
import com.pellevel.net.oo.OPUser;
import com.pellevel.net.security.Group;
import com.pellevel.net.security.OPSecurityProtocol;
import com.pellevel.net.security.User;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 对象接口的安全数据: 每次调用从连接池取一个连接, 交给它的 OPSecurityProtocol, 用完还回。
 * 取到的连接安全数据为空, 先从服务器读; 最近一次读到的留在 security, 用户和组从它读。
 */
public class OPSecurityImpl implements OPSecurity {

	/**
	 * Every method reaches the connection pool through this server.
	 */
	OPServerImpl server;
	/**
	 * Snapshot cached by the last refresh or apply; null until the first read.
	 */
	OPSecurityProtocol security;

	public void setServer(OPServerImpl server) {
		this.server = server;
	}

	/** 一次改动, 做在刚从服务器读到的安全数据上 */
	private abstract class Change {
		abstract void change(OPSecurityProtocol sp) throws Exception;
	}

	/** 读最新数据, 改, 随即送服务器(apply), 再读回 */
	private void apply(Change change) throws OPException {
		// If no connection is free, this reports disconnection before any change is attempted.
		IOPConnect conn = server.getConnects().getConnect();
		if (conn == null)
			throw OPException.createDiscconected();
		try {
			OPSecurityProtocol sp = conn.getOPSecurityProtocol();
			// Refreshing first bases the edit on current server data rather than on the cached
			// snapshot.
			sp.refresh();
			change.change(sp);
			sp.apply();
			// Captured right after apply, before the refresh below reloads the data.
			boolean done = sp.isSynchronized();
			// 新组的ID由服务器给
			sp.refresh();
			// Cached even when the server refused the change, so later reads show the server's
			// actual state.
			security = sp;
			if (!done)
				throw new OPException("Security change is refused by the server.");
		} catch (OPException e) {
			throw e;
		} catch (Exception e) {
			throw new OPException(e);
		} finally {
			server.getConnects().freeConnect(conn);
		}
	}

	private OPSecurityProtocol security() throws OPException {
		// Loads the snapshot on first use. refresh throws if no connection is free.
		if (security == null)
			refresh();
		return security;
	}

	// 全名 name@host 里的 host
	private static String host(String fullName) {
		// Example: ops@hostA gives hostA, while null or a name without @ gives null.
		int cp = fullName == null ? -1 : fullName.indexOf('@');
		return cp < 0 ? null : fullName.substring(cp + 1);
	}

	private static OPUser toUser(User user) {
		if (user == null)
			return null;
		OPUserImpl result = new OPUserImpl();
		result.setUser(user);
		return result;
	}

	/**
	 * Matches on name only, so if the same name exists on several hosts, the first one listed
	 * wins. Lookup errors are printed and the method returns null.
	 */
	public OPUser getCurrentUser() {
		try {
			for (OPUser user : getUsers()) {
				if (user.getName().equals(server.getUserName()))
					return user;
			}
		} catch (OPException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void refresh() throws OPException {
		IOPConnect conn = server.getConnects().getConnect();
		if (conn == null)
			throw OPException.createDiscconected();
		try {
			OPSecurityProtocol sp = conn.getOPSecurityProtocol();
			sp.refresh();
			security = sp;
		} catch (Exception e) {
			throw new OPException(e);
		} finally {
			server.getConnects().freeConnect(conn);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Integer> getGlobalPrivileges() {
		// Asks the connection directly instead of the cache, and returns null when no connection
		// is free.
		IOPConnect conn = server.getConnects().getConnect();
		if (conn != null) {
			try {
				return conn.getOPSecurityProtocol().getGlobalPrivileges();
			} finally {
				server.getConnects().freeConnect(conn);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Integer> getGroupPrivileges() {
		IOPConnect conn = server.getConnects().getConnect();
		if (conn != null) {
			try {
				return conn.getOPSecurityProtocol().getGroupPrivileges();
			} finally {
				server.getConnects().freeConnect(conn);
			}
		}
		return null;
	}

	public List<OPUser> getUsers() throws OPException {
		List<OPUser> result = new Vector<OPUser>();
		// Each call wraps new OPUserImpl objects around the cached User entries, so setters on the
		// returned users change those cached entries.
		for (Object user : security().getUsers())
			result.add(toUser((User) user));
		return result;
	}

	public List<OPGroup> getGroups() throws OPException {
		List<OPGroup> result = new Vector<OPGroup>();
		for (Object group : security().getGroups()) {
			OPGroupImpl groupImpl = new OPGroupImpl();
			groupImpl.setGroup((Group) group);
			result.add(groupImpl);
		}
		return result;
	}

	public OPGroup getGroup(int id) throws OPException {
		for (OPGroup group : getGroups()) {
			if (group.getID() == id)
				return group;
		}
		return null;
	}

	public OPGroup getGroup(String name) throws OPException {
		for (OPGroup group : getGroups()) {
			if (group.getName().equals(name))
				return group;
		}
		return null;
	}

	public OPGroup insertGroup(final String name) throws OPException {
		apply(new Change() {
			void change(OPSecurityProtocol sp) throws Exception {
				if (!sp.addGroup(name))
					throw new OPException("Group " + name + " exists.");
			}
		});
		// Looked up by name, because the ID is known only after the server assigns it.
		return getGroup(name);
	}

	public void deleteGroup(final String name) throws OPException {
		apply(new Change() {
			void change(OPSecurityProtocol sp) throws Exception {
				if (!sp.removeGroup(name))
					throw new OPException("Group " + name + " is not found.");
			}
		});
	}

	public OPGroup updateGroup(final String name, final String newName) throws OPException {
		apply(new Change() {
			void change(OPSecurityProtocol sp) throws Exception {
				if (!sp.updateGroup(name, newName))
					throw new OPException("Group " + name + " is not found.");
			}
		});
		// Found under newName in the snapshot cached by apply.
		return getGroup(newName);
	}

	public OPUser getUser(String name, String host) throws OPException {
		return toUser(security().getUser(name, host));
	}

	public OPUser insertUser(final String name, String fullName,
			final String password, final int globalAccess) throws OPException {
		// The host is taken from fullName; with no @ in it, the host is null.
		final String host = host(fullName);
		apply(new Change() {
			void change(OPSecurityProtocol sp) throws Exception {
				if (sp.addUser(name, host, password, globalAccess) == null)
					throw new OPException("User " + name + " exists.");
			}
		});
		return getUser(name, host);
	}

	public void deleteUser(final String name, final String host) throws OPException {
		apply(new Change() {
			void change(OPSecurityProtocol sp) throws Exception {
				if (sp.removeUser(name, host) == null)
					throw new OPException("User " + name + " is not found.");
			}
		});
	}

	public OPUser updateUser(final String name, String fullName,
			final String password, final int globalAccess) throws OPException {
		final String host = host(fullName);
		// Captured before apply, because apply's refresh replaces the cache with server data that
		// lacks local edits not yet sent.
		final User old = security == null ? null : security.getUser(name, host);
		apply(new Change() {
			void change(OPSecurityProtocol sp) throws Exception {
				User user = sp.getUser(name, host);
				if (user == null)
					throw new OPException("User " + name + " is not found.");
				// 带上经 OPUser.setAccess 改过的组权限
				if (old != null) {
					for (Object o : old.getAccessList().entrySet()) {
						Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
						user.setAccess((String) e.getKey(), (Integer) e.getValue());
					}
				}
				// Password and global access go in as arguments, while group access travels in the
				// edited User.
				sp.updateUser(name, host, password, globalAccess);
			}
		});
		return getUser(name, host);
	}
}
