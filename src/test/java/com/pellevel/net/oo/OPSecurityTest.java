/*
 * Tests the user, group, privilege and point-security-group data behind OPConnection.getSecurity
 * against an RtdbServer. All tests share one server and one connection, opened once by start, so
 * each test works on its own group and user names (PLANT, LINE1/LINE2, AREA, ZONE, DUP, op) and
 * they do not collide whatever order JUnit runs them in. Most checks write through one OPSecurity
 * and read back through a new getSecurity() call, so they test what the server kept rather than
 * what the local object holds.
 */
package com.pellevel.net.oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellevel.net.security.OPSecurityProtocol;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.RtdbServer;

/**
 * 对象接口的安全数据(OPConnection.getSecurity)对实时数据库替身(stub.RtdbServer): 用户, 组, 权限, 测点安全组
 */
public class OPSecurityTest {

	/**
	 * Short aliases for the two ACL bits; tests combine them as READ | WRITE when both must be
	 * granted.
	 */
	private static final int READ = OPSecurityProtocol.READ_ACL, WRITE = OPSecurityProtocol.WRITE_ACL;

	private static RtdbServer server;
	private static OPConnection conn;

	@BeforeClass
	public static void start() throws Exception {
		server = new RtdbServer(0).start();
		// The server's port is read back with getPort because the server was started with port 0;
		// the connection logs in as sa with an empty password.
		conn = OPNetwork.getInstance().getConnection("127.0.0.1", server.getPort(), "sa", "");
		// 替身起始只有组 global(不列出)和用户 sa@%
		conn.getSecurity().insertGroup("PLANT");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/** 新取的安全数据里的用户全名和组名 */
	private static List<String> names() throws OPException {
		// Each line holds a user's full name, global access and access list, or a group's ID and
		// name, so comparing two results with equals catches any added, removed or changed user or
		// group.
		OPSecurity fresh = conn.getSecurity();
		List<String> result = new ArrayList<String>();
		for (OPUser u : fresh.getUsers())
			result.add(u.getFullName() + " " + u.getGlobalAccess() + " " + u.getAccessList());
		for (OPGroup g : fresh.getGroups())
			result.add(g.getID() + " " + g.getName());
		return result;
	}

	// "*" + HEX(SHA1(SHA1(pw)))
	private static String digest(String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// BigInteger(1, …) reads the 20-byte digest as non-negative, and %040X pads it to 40
		// upper-case hex digits, so a digest that starts with zero bytes keeps its full length
		// after the "*".
		return String.format("*%040X", new BigInteger(1, md.digest(md.digest(password.getBytes()))));
	}

	@Test
	public void readsUsersGroupsAndPrivileges() throws Exception {
		OPSecurity sec = conn.getSecurity();
		sec.refresh();
		OPUser sa = sec.getCurrentUser();
		assertEquals("sa@%", sa.getFullName());
		assertEquals("sa", sa.getValueString("Name"));
		assertTrue(sec.getUsers().size() >= 1);
		// A null host still finds sa, whose full name ends in @%, and yields the same global
		// access as the current user.
		assertEquals(sa.getGlobalAccess(), sec.getUser("sa", null).getGlobalAccess());
		// shutdown is a global privilege with bit 0x0800 and has no entry among the group
		// privileges.
		assertEquals(0x0800, (int) sec.getGlobalPrivileges().get("shutdown"));
		assertNull(sec.getGroupPrivileges().get("shutdown"));
		OPGroup g = sec.getGroup("PLANT");
		assertEquals(g.getName(), sec.getGroup(g.getID()).getName());
		assertEquals(g.getID(), sec.getGroup(g.getName()).getID());
		// The global group exists on the server but is not listed, so a lookup by its name finds
		// nothing.
		assertNull(sec.getGroup("global"));
	}

	@Test
	public void insertsRenamesAndDeletesGroups() throws Exception {
		OPSecurity sec = conn.getSecurity();
		OPGroup g = sec.insertGroup("LINE1");
		assertTrue(g.getID() >= 0);
		assertFalse(g.isNode());
		// Renaming keeps the group's ID; the following lines confirm, through fresh security data,
		// that the new name is stored and the old one is gone.
		assertEquals(g.getID(), sec.updateGroup("LINE1", "LINE2").getID());
		assertEquals("LINE2", conn.getSecurity().getGroup(g.getID()).getName());
		assertNull(conn.getSecurity().getGroup("LINE1"));
		sec.deleteGroup("LINE2");
		assertNull(conn.getSecurity().getGroup(g.getID()));
	}

	@Test
	public void insertsUpdatesAndDeletesUsers() throws Exception {
		OPSecurity sec = conn.getSecurity();
		sec.insertGroup("AREA");
		OPUser op = sec.insertUser("op", "op@%", "pw", READ);
		// The server keeps the password as the "*"-prefixed double SHA-1 form that digest
		// computes.
		assertEquals(digest("pw"), conn.getSecurity().getUser("op", "%").getPasswordDigest());
		// Access set on the local user object is sent along by the next updateUser, as the AREA
		// check below shows.
		op.setAccess("AREA", READ | WRITE);
		sec.updateUser("op", op.getFullName(), "pw2", READ | WRITE);
		OPUser back = conn.getSecurity().getUser("op", null);
		assertEquals(digest("pw2"), back.getPasswordDigest());
		assertEquals(READ | WRITE, back.getGlobalAccess());
		assertEquals(READ | WRITE, back.getAccess("AREA"));
		sec.deleteUser("op", "%");
		assertNull(conn.getSecurity().getUser("op", "%"));
	}

	@Test
	public void keepsPointsSecurityGroups() throws Exception {
		OPDatabase db = conn.getDatabase();
		db.insert(db.createNode("SEC"));
		DBNode node = db.getNode("SEC");
		node.insert(node.createPoint("P", 0));
		DBPoint p = node.getPoint("P");
		// The new group's ID is the bit that the point's security-group membership is keyed on.
		int zone = conn.getSecurity().insertGroup("ZONE").getID();
		assertFalse(p.isInSecurityGroup(zone));
		p.setInSecurityGroup(zone, true);
		// The change reaches the server only through node.update; conn.getPoint then reads the
		// point back by its ID.
		node.update(p);
		assertTrue(conn.getPoint(p.getID()).isInSecurityGroup(zone));
		// Membership is kept per group ID, so the neighbouring ID zone + 1 stays unset.
		assertFalse(conn.getPoint(p.getID()).isInSecurityGroup(zone + 1));
		p.setInSecurityGroup(zone, false);
		node.update(p);
		assertFalse(conn.getPoint(p.getID()).isInSecurityGroup(zone));
	}

	@Test
	public void existingGroupOrMissingUserIsAnErrorAndChangesNothing() throws Exception {
		OPSecurity sec = conn.getSecurity();
		assertNotNull(sec.insertGroup("DUP"));
		// Snapshot taken after the first DUP insert, so both failures below must leave exactly
		// this state.
		List<String> before = names();
		try {
			sec.insertGroup("DUP");
			fail();
		} catch (OPException e) {
			assertEquals(before, names());
		}
		try {
			sec.deleteUser("nobody", null);
			fail();
		} catch (OPException e) {
			assertEquals(before, names());
		}
	}
}
