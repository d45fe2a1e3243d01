/*
 * Exercises OPSecurityProtocol, which stages changes: add, update and remove edit local state,
 * apply sends them to the server, and refresh reloads from it. Connections come from one pool
 * opened with null credentials and are freed after each test. The first test reads its changes
 * back on a freshly taken connection. The last test uses two connections to show that a stale
 * removal fails only for the items already gone.
 */
package com.pellevel.net.security;

import static com.pellevel.net.security.OPSecurityProtocol.READ_ACL;
import static com.pellevel.net.security.OPSecurityProtocol.SELECT_ACL;
import static com.pellevel.net.security.OPSecurityProtocol.WRITE_ACL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPConnectsFactory;
import com.pellevel.net.OPSessionConnects;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.RtdbServer;

/**
 * 安全: 组, 用户, 权限经 OPSecurityProtocol 在实时数据库替身上增改删, 新连接读回; 然后是出错的项
 */
public class SecurityTest {

	private static RtdbServer server;
	private static OPSessionConnects connects;

	@BeforeClass
	public static void start() throws Exception {
		server = new RtdbServer(0).start();
		connects = OPConnectsFactory.getSessionConnects("127.0.0.1", server.getPort(), null, null);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * Matches by Group name and otherwise casts to User, so items must hold only Groups or Users.
	 */
	private static Object find(Collection items, String name) {
		for (Object o : items)
			if (name.equals(o instanceof Group ? ((Group) o).getName() : ((User) o).getName()))
				return o;
		return null;
	}

	@Test
	public void managesGroupsUsersAndAccess() throws Exception {
		IOPConnect c = connects.getConnect();
		OPSecurityProtocol s = c.getOPSecurityProtocol();
		s.refresh();
		// 0x1FFF sets all 13 low access bits.
		assertEquals(0x1FFF, s.getUser("sa", null).getGlobalAccess());
		s.addGroup("line1");
		s.addGroup("line2");
		s.addGroup("spare");
		// addUser returns the staged user, so access can be chained; a null host is stored as %,
		// as the later lookup with "%" shows.
		s.addUser("op", null, "pw1", SELECT_ACL).setAccess("line2", READ_ACL);
		// Before apply, getUser already finds the staged user.
		s.getUser("op", null).setAccess("spare", READ_ACL);
		s.addUser("eng", "127.0.0.1", "", READ_ACL);
		s.apply();
		// Reloading after apply makes the following update and removal work on users the server
		// holds.
		s.refresh();
		// line2 access given earlier must survive its rename to boiler, and spare access must end
		// at 0 once spare is removed.
		s.updateUser("op", null, "pw2", SELECT_ACL | WRITE_ACL).setAccess("line1", READ_ACL | WRITE_ACL);
		s.removeUser("eng", "127.0.0.1");
		s.apply();
		assertTrue(s.updateGroup("line2", "boiler"));
		assertTrue(s.removeGroup("spare"));
		s.apply();
		// After apply nothing is left pending.
		assertTrue(s.isSynchronized());
		connects.freeConnect(c);

		c = connects.getConnect();
		s = c.getOPSecurityProtocol();
		s.refresh();
		Set names = new HashSet();
		for (Object g : s.getGroups())
			names.add(((Group) g).getName());
		assertEquals(new HashSet(Arrays.asList("line1", "boiler")), names);
		User op = s.getUser("op", "%");
		// The expected digest is built with the class's own makePassword and octet2hex, in the "*"
		// + hex form.
		assertEquals("*" + new String(OPSecurityProtocol.octet2hex(OPSecurityProtocol.makePassword("pw2"))), op.getPasswordDigest());
		assertEquals(SELECT_ACL | WRITE_ACL, op.getGlobalAccess());
		assertEquals(READ_ACL | WRITE_ACL, op.getAccess("line1"));
		assertEquals(READ_ACL, op.getAccess("boiler"));
		assertEquals(0, op.getAccess("spare"));
		assertNull(s.getUser("eng", "127.0.0.1"));
		connects.freeConnect(c);
	}

	@Test
	public void aRemovedUserAddedAgainKeepsItsAccess() throws Exception {
		IOPConnect c = connects.getConnect();
		OPSecurityProtocol s = c.getOPSecurityProtocol();
		s.refresh();
		s.addGroup("shift");
		s.addUser("back", null, "pw", SELECT_ACL).setAccess("shift", READ_ACL);
		s.apply();
		s.refresh();
		s.removeUser("back", null);
		// Removing and re-adding a user before apply hands back a user that keeps its earlier READ
		// access on shift.
		assertEquals(READ_ACL, s.addUser("back", null, "pw", SELECT_ACL).getAccess("shift"));
		connects.freeConnect(c);
	}

	@Test
	public void removingWhatIsNotThereFailsOnThatItemOnly() throws Exception {
		IOPConnect ca = connects.getConnect(), cb = connects.getConnect();
		OPSecurityProtocol a = ca.getOPSecurityProtocol(), b = cb.getOPSecurityProtocol();
		a.refresh();
		a.addGroup("g1");
		a.addGroup("g2");
		a.addUser("u1", null, "", 0);
		a.addUser("u2", null, "", 0);
		a.apply();
		a.refresh();
		b.refresh();
		b.removeGroup("g1");
		b.removeUser("u1", null);
		// b removes g1 and u1 first, so a's later removal of them is stale.
		b.apply();

		a.removeGroup("g1");
		a.removeGroup("g2");
		a.removeUser("u1", null);
		a.removeUser("u2", null);
		a.apply();
		// Items whose removal failed stay in a's lists with error 1, while g2 and u2 are removed
		// normally.
		assertEquals(1, ((OPGroup) find(a.getGroups(), "g1")).getError());
		assertNull(find(a.getGroups(), "g2"));
		assertEquals(1, ((OPUser) find(a.getUsers(), "u1")).getError());
		assertNull(find(a.getUsers(), "u2"));
		// A reload on b shows the server no longer holds g2 or u2.
		b.refresh();
		assertNull(find(b.getGroups(), "g2"));
		assertNull(b.getUser("u2", null));
		connects.freeConnect(ca);
		connects.freeConnect(cb);
	}
}
