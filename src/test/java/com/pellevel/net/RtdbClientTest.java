/*
 * Runs the client against a stub real-time database server started on a free port, which covers
 * connection, nodes and points, browsing, current values and error cases. All tests share one
 * server and one session connection set. Each test borrows a connection in the per-test setup and
 * returns it afterwards. The helpers points() and data() build the fixtures: a new node with two
 * points, and a value stamped with the fixed time T.
 */
package com.pellevel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellevel.net.common.DData;
import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.RtdbServer;

/**
 * 客户端对实时数据库替身(stub.RtdbServer): 连接, 节点和测点, 浏览, 实时值; 然后是出错的情形
 */
public class RtdbClientTest {

	/**
	 * Fixed millisecond timestamp written as TM, so a value read back can be compared with it
	 * exactly.
	 */
	private static final long T = 1700000000000L;

	/**
	 * Shared by every test: started once before the class and closed once after it.
	 */
	private static RtdbServer server;
	private static OPSessionConnects connects;
	private IOPConnect c;

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system choose a free port; getPort() then gives the real one for the
		// clients.
		server = new RtdbServer(0).start();
		connects = OPConnectsFactory.getSessionConnects("127.0.0.1", server.getPort(), "sa", "");
	}

	@AfterClass
	public static void stop() throws IOException {
		server.close();
	}

	@Before
	public void connect() {
		// getConnect() gives null when no server answers (see noServerGivesNoConnection), so a
		// null here means the stub did not start.
		c = connects.getConnect();
		assertNotNull(c);
	}

	@After
	public void free() {
		// Hands the connection back so the next test can reuse it.
		connects.freeConnect(c);
	}

	/** 新节点下的测点 AI(AX) 和 FLOW(R8) */
	private OPStaticInfo[] points(String node) throws IOException {
		// The node is created under database ID 0, and its server-given ID becomes the parent of
		// both points. Type 0 comes back as "AX", as the next test checks.
		int nd = c.insertNode(c.createNode(0, node)).getID();
		return c.insertPointStaticInfos(new OPStaticInfo[] { c.createStaticInfo(nd, "AI", 0), c.createStaticInfo(nd, "FLOW", "R8") });
	}

	private OPDynamicData data(String type, Object av) {
		// TM and AV are set by field name; TM is the shared time T.
		OPDynamicData d = c.createDynamicData(type);
		d.putValue("TM", T);
		d.putValue("AV", av);
		return d;
	}

	@Test
	public void readsServerTimeAndScheme() throws IOException {
		// Server time must be within 2000 ms of local time.
		assertEquals(System.currentTimeMillis(), c.getServerTime(), 2000);
		OPDataBaseMetaData meta = c.getDataBaseMetaData();
		assertEquals("0.3.2.0", meta.getCommProtocolVersion().toString());
		// RT sits at offset 9 in static template 32; templates 32 and 36 must also have the same
		// total length.
		assertEquals(9, meta.getStatic(32).get("RT").getOffset());
		assertEquals(meta.getStatic(32).getTotalLength(), meta.getStatic(36).getTotalLength());
		assertFalse(meta.getDynamic(32).isSupportTMFieldMs());
		// Dynamic record 36 adds up as 4 + 2 + 8 = 14 bytes.
		assertEquals(14, meta.getDynamic(36).getTotalLength()); // TM 4, AS 2, AV double
		assertTrue(meta.hasExField(33));
	}

	@Test
	public void insertsReadsChangesAndDeletesNodesAndPoints() throws IOException {
		OPNode node = c.insertNode(c.createNode(0, "unit1"));
		int nd = node.getID();
		// Node IDs grow with insertion, so the later node gets a larger ID.
		assertTrue(c.insertNodes(new OPNode[] { c.createNode(0, "unit2") })[0].getID() > nd);
		// A duplicate name gives a null slot in the result instead of throwing.
		assertNull(c.insertNodes(new OPNode[] { c.createNode(0, "unit1") })[0]); // 已有的名称被拒
		OPStaticInfo ai = c.createStaticInfo(nd, "ai1", 0);
		ai.putValue("ED", "进口压力");
		ai = c.insertPointStaticInfo(ai);
		// Type "R8" is given by name and 1 by number; the point "run" must keep the node ID it was
		// created with.
		OPStaticInfo[] more = c.insertPointStaticInfos(new OPStaticInfo[] { c.createStaticInfo(nd, "flow", "R8"), c.createStaticInfo(nd, "run", 1) });
		assertEquals("AX", ai.getRT());
		assertEquals("R8", more[0].getRT());
		assertEquals(nd, more[1].getND());

		// 按名称和 ID 读回, 单个和多个
		assertEquals("进口压力", c.getPointStaticInfo("W3.UNIT1.AI1").getED());
		// The point was created as "ai1" but reads back as "AI1", so names are stored in upper
		// case.
		assertEquals("AI1", c.getPointStaticInfo(ai.getID()).getPN());
		// Lookup ignores case, but the result map is keyed by the name as passed: "w3.unit1.run"
		// here.
		assertEquals(more[1].getID(), c.getPointStaticInfos(new String[] { "W3.UNIT1.FLOW", "w3.unit1.run" }).get("w3.unit1.run").getID());
		assertEquals("FLOW", c.getPointStaticInfos(new int[] { more[0].getID(), more[1].getID() }).get(more[0].getID()).getPN());
		assertEquals(nd, c.getNodeByNodeName("W3.UNIT1").getID());

		// update 改写已有的; modify 改写已有的, 插入没有的
		ai.putValue("EU", "MPa");
		assertEquals("MPa", c.updatePointStaticInfo(ai).getEU());
		more[0].putValue("EU", "m3/h");
		assertEquals("m3/h", c.updatePointStaticInfos(new OPStaticInfo[] { more[0] })[0].getEU());
		ai.putValue("ED", "出口压力");
		// modify keeps the existing ID for a point that is already there; the next line shows the
		// new ED was stored.
		assertEquals(ai.getID(), c.modifyPointStaticInfo(ai).getID());
		assertEquals("出口压力", c.getPointStaticInfo("W3.UNIT1.AI1").getED());
		// modify of a point that does not exist inserts it, with an ID above the earlier ones.
		assertTrue(c.modifyPointStaticInfos(new OPStaticInfo[] { c.createStaticInfo(nd, "ai2", 0) })[0].getID() > ai.getID());

		// A status of 0 means success.
		assertEquals(0, c.deletePointStaticInfo("W3.UNIT1.AI2"));
		assertNull(c.getPointStaticInfo("W3.UNIT1.AI2"));
		// A batch delete takes a node name ("W3.UNIT2") as well as point names, with one status
		// per name.
		assertArrayEquals(new int[] { 0, 0 }, c.deletePointStaticInfos(new String[] { "W3.UNIT1.RUN", "W3.UNIT2" }));
		assertNull(c.getPointStaticInfo("W3.UNIT2"));
	}

	@Test
	public void browsesTheDatabase() throws IOException {
		OPStaticInfo[] p = points("browse");
		OPDB[] dbs = c.getDBs();
		assertEquals("W3", dbs[0].getName());
		assertEquals(0, dbs[0].getId());
		List<String> nodes = new ArrayList<String>();
		for (OPNode n : c.getAllNodesByDBName("W3")) {
			nodes.add(n.getName());
		}
		assertTrue(nodes.contains("BROWSE"));
		// The system node is kept out of the listing.
		assertFalse(nodes.contains("SYS")); // 系统节点(模板17)不列出
		// Exactly the two points that points() created.
		assertEquals(2, c.getAllPointStaticInfosByNodeName("W3.BROWSE").length);
		List<Integer> ids = new ArrayList<Integer>();
		for (OPStaticInfo info : c.getAllPointStaticInfosByDBName("W3")) {
			ids.add(info.getID());
		}
		assertTrue(ids.contains(p[0].getID()) && ids.contains(p[1].getID()));
		assertEquals("AI", c.getPointNamesMap("W3.BROWSE").get(p[0].getID()));
		// The two maps are inverse views of one node: ID to name, and name to ID.
		assertEquals(Integer.valueOf(p[1].getID()), c.getPointIdsMap("W3.BROWSE").get("FLOW"));
	}

	@Test
	public void writesAndReadsCurrentValues() throws Exception {
		OPStaticInfo[] p = points("values");
		String ai = "W3.VALUES.AI", flow = "W3.VALUES.FLOW";
		OPDynamicData d = data("AX", 1.5f);
		d.setAlarmHigh(true);
		d.setAlarm2(true);
		d.setQuality("Fair");
		// The alarm-high and alarm-2 bits and the "Fair" quality are set before writing, and must
		// round-trip through the server.
		assertEquals(0, c.insertPointDynamicData(p[0].getID(), d));
		OPDynamicData r = c.getPointDynamicDatas2(new String[] { ai })[0];
		assertEquals(1.5, r.getAV(), 0);
		assertEquals(T, r.getTime());
		// Setting alarm-high and alarm-2 must not also set the general alarm flag.
		assertTrue(r.isAlarmHigh() && r.isAlarm2() && !r.isAlarm());
		assertEquals("Fair", r.getQualityString());
		assertEquals(0, c.updatePointDynamicData(p[0].getID(), data("AX", 2.5f)));
		assertEquals(2.5, c.getPointDynamicDatasByIds(new int[] { p[0].getID() })[0].getAV(), 0);

		// 多个: 按名称, 按 ID
		assertArrayEquals(new int[] { 0, 0 }, c.insertPointDynamicData(new String[] { ai, flow }, new OPDynamicData[] { data("AX", 3.5f), data("R8", 0.1) }));
		// Here the name order of the request decides the result order: dd[0] is AI and dd[1] is
		// FLOW.
		DData[] dd = c.getDDatas(new String[] { ai, flow });
		assertEquals(3.5, dd[0].getValue(), 0);
		assertEquals(0.1, dd[1].getValue(), 0);
		assertEquals(T, dd[1].getTime().getTime());
		assertArrayEquals(new int[] { 0 }, c.insertPointDynamicData(new int[] { p[1].getID() }, new OPDynamicData[] { data("R8", 0.2) }));
		Map<String, OPDynamicData> m = c.getPointDynamicDatas(new String[] { ai, flow });
		assertEquals(0.2, m.get(flow).getAV(), 0);

		// 会话缓存: 读过的点由后台线程每秒刷新
		c.insertPointDynamicData(new int[] { p[1].getID() }, new OPDynamicData[] { data("R8", 0.3) });
		// The cached value may still be old or null at first, so this polls up to 50 × 100 ms = 5
		// s for the refresh to bring 0.3.
		double v = 0;
		for (int i = 0; i < 50 && v != 0.3; i++) {
			Thread.sleep(100);
			OPDynamicData cached = c.getPointDynamicData(flow);
			v = cached == null ? 0 : cached.getAV();
		}
		assertEquals(0.3, v, 0);
	}

	/** 会话缓存的刷新线程不让 JVM 留着 */
	@Test
	public void theSessionRefreshThreadLetsTheJvmEnd() {
		// Scans every live thread's stack for frames in OPSessionConnects inner classes. Each such
		// thread must be a daemon, and at least one must exist.
		int seen = 0;
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith(OPSessionConnects.class.getName() + "$")) {
					assertTrue(t.getKey().isDaemon());
					seen++;
					break;
				}
			}
		}
		// This passes only if a refresh thread is running, which the session connection from setup
		// accounts for.
		assertTrue(seen > 0);
	}

	@Test
	public void connectsDirectly() throws Exception {
		OPStaticInfo[] p = points("direct");
		// A direct connection outside the session set; the finally block closes it.
		OPConnect direct = new OPConnect("127.0.0.1", server.getPort(), "sa", "");
		try {
			assertEquals(c.getServerTime(), direct.getServerTime(), 2000);
			OPDynamicData d = direct.createDynamicData("R8");
			d.putValue("AV", 7.25);
			assertEquals(0, direct.insertPointDynamicData(p[1].getID(), d));
			// A name that does not exist gives null at its own index, and the other entries are
			// still filled.
			DData[] dd = direct.getDDatas(new String[] { "W3.DIRECT.FLOW", "W3.DIRECT.NONE" });
			assertEquals(7.25, dd[0].getValue(), 0);
			assertNull(dd[1]);
			// The user list is re-read from the server before it is counted.
			direct.getOPSecurityProtocol().refresh();
			assertEquals(1, direct.getOPSecurityProtocol().getUsers().size()); // sa@%
		} finally {
			direct.close();
		}
	}

	/** 历史和实时值从两个线程走同一个直连, 一个请求一个请求地来 */
	@Test(timeout = 60000)
	public void aDirectConnectionServesTwoThreadsInTurn() throws Exception {
		points("turns");
		final String[] ai = { "W3.TURNS.AI" };
		// One direct connection is shared by the main thread and the executor thread; the 60 s
		// test timeout catches a hang.
		final OPConnect direct = new OPConnect("127.0.0.1", server.getPort(), 5000, "sa", "");
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			direct.insertPointDynamicData(ai, new OPDynamicData[] { data("AX", 1.5f) });
			// Each of the 200 history reads must find the point while the main thread runs 200
			// current-value reads on the same connection.
			Future<?> his = other.submit(new Callable<Void>() {
				public Void call() throws IOException {
					for (int i = 0; i < 200; i++)
						assertNotNull(direct.getPointHistorys(ai, new Date(T), new Date(T + 10000), 0, 1).get(ai[0]));
					return null;
				}
			});
			for (int i = 0; i < 200; i++)
				assertEquals(1.5, direct.getPointDynamicDatas2(ai)[0].getAV(), 0);
			// Rethrows, wrapped, any assertion failure from the other thread.
			his.get();
		} finally {
			other.shutdown();
			direct.close();
		}
	}

	/** 通信协议 0.4.0.0: 不存在的点带错误号, 读过它后面的点照常 */
	@Test
	public void aMissingPointOnAVersionFourServerLeavesTheRestInStep() throws Exception {
		RtdbServer v4 = new RtdbServer(0);
		// Must be set before start() so that the stub reports protocol 0.4.0.0.
		v4.version = new byte[] { 0, 4, 0, 0 };
		OPConnect direct = new OPConnect("127.0.0.1", v4.start().getPort(), "sa", "");
		try {
			int nd = direct.insertNode(direct.createNode(0, "v4")).getID();
			int id = direct.insertPointStaticInfo(direct.createStaticInfo(nd, "AI", 0)).getID();
			OPDynamicData d = direct.createDynamicData("AX");
			d.putValue("AV", 4.5f);
			direct.insertPointDynamicData(id, d);
			// The unknown point comes first, so a misread error reply would shift the AI value
			// into the wrong slot.
			OPDynamicData[] r = direct.getPointDynamicDatas2(new String[] { "W3.V4.NONE", "W3.V4.AI" });
			assertNull(r[0]);
			assertEquals(4.5, r[1].getAV(), 0);
		} finally {
			direct.close();
			v4.close();
		}
	}

	@Test
	public void unknownNamesAndIdsReadAsAbsent() throws IOException {
		assertNull(c.getPointStaticInfo("W3.NONE.X"));
		// An unknown ID is missing from the map rather than mapped to an empty object.
		assertNull(c.getPointStaticInfos(new int[] { 999999 }).get(999999));
		assertNull(c.getNodeByNodeName("W3.NONE"));
		assertNull(c.getPointDynamicData("W3.NONE.X"));
		assertNull(c.getPointDynamicDatasByIds(new int[] { 999999 })[0]);
		assertNull(c.getDDatas(new String[] { "W3.NONE.X" })[0]);
		// Unknown database or node: the node list is null, the point collection is empty, and the
		// point array has length 0.
		assertNull(c.getAllNodesByDBName("NODB"));
		assertTrue(c.getAllPointStaticInfosByDBName("NODB").isEmpty());
		assertEquals(0, c.getAllPointStaticInfosByNodeName("W3.NONE").length);
	}

	@Test
	public void aNameThatExistsIsRefusedAndTheRestOfTheBatchInserted() throws IOException {
		OPStaticInfo[] p = points("dup");
		int nd = p[0].getND();
		// "ai" clashes with the existing "AI" because names ignore case, so only AI3 is inserted.
		OPStaticInfo[] r = c.insertPointStaticInfos(new OPStaticInfo[] { c.createStaticInfo(nd, "ai", 0), c.createStaticInfo(nd, "AI3", 0) });
		assertNull(r[0]);
		assertEquals("AI3", r[1].getPN());
		// The refused duplicate leaves the original point and its ID as they were.
		assertEquals(p[0].getID(), c.getPointStaticInfo("W3.DUP.AI").getID());
		assertEquals(r[1].getID(), c.getPointStaticInfo("W3.DUP.AI3").getID());
	}

	@Test
	public void illegalNamesGiveNoObject() {
		// A name with a dot, or an empty name, gives null and nothing is sent.
		assertNull(c.createNode(0, "A.B"));
		assertNull(c.createNode(0, ""));
		assertNull(c.createStaticInfo(1, "X.Y", 0));
	}

	@Test
	public void aFullPoolGivesNoMoreConnections() {
		OPPooledConnects pool = OPConnectsFactory.getPooledConnects("127.0.0.1", server.getPort(), "sa", "");
		// Asks for maxConn + 2 connections without freeing any; the pool must stop opening sockets
		// at maxConn.
		for (int i = 0; i < pool.getMaxConn() + 2; i++)
			pool.getConnect();
		assertEquals(pool.getMaxConn(), pool.socketPool.getSocketsSize());
		pool.closeAll();
	}

	@Test(timeout = 20000)
	public void noServerGivesNoConnection() throws IOException {
		// Binds a free port and closes it at once, so nothing listens there; the 20 s timeout
		// catches a hang in connecting.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		assertNull(OPConnectsFactory.getSessionConnects("127.0.0.1", port, "sa", "").getConnect());
	}

	/** 连上就发数据的服务器要登录; 替身的登录总是拒绝 */
	@Test(timeout = 20000)
	public void aRefusedLoginGivesNoConnection() throws Exception {
		// The helper thread accepts one connection, writes a single byte and ignores I/O errors.
		final ServerSocket acl = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					acl.accept().getOutputStream().write(1);
				} catch (IOException e) {
				}
			}
		}.start();
		try {
			// Reaching the next line means the refused login did not throw UsersException.
			new OPConnect("127.0.0.1", acl.getLocalPort(), "sa", "");
			fail();
		} catch (UsersException e) {
		} finally {
			acl.close();
		}
	}

	/** 连接池打印出来不带口令 */
	@Test
	public void thePoolPrintsNoPassword() {
		// The password "secret" must not appear in the printed pool.
		assertFalse(OPConnectsFactory.getPooledConnects("127.0.0.1", server.getPort(), "sa", "secret").toString().contains("secret"));
	}
}
