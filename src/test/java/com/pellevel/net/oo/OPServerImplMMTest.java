/*
 * Tests OPServerImplMM, which downloads nodes and points into cache files under user.home and then
 * answers reads from those files. The first test fills the server through an ordinary
 * OPConnection, builds the cache, changes the server afterwards and expects the cache to keep the
 * old values. Inserts and deletes made through the cache must reach both the server and the cache.
 * The second test inserts into a node whose points were never loaded, with a point larger than one
 * cache frame.
 */
package com.pellevel.net.oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pellevel.net.OPConnectsFactory;
import com.pellevel.net.oo.im.OPServerImplMM;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.RtdbServer;

/**
 * 本地缓存 OPServerImplMM: 节点和测点下载到缓存文件(user.home 下), 从文件作答; 插入和删除到服务器和缓存
 */
public class OPServerImplMMTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void cachesNodesAndPointsInFiles() throws Exception {
		// user.home is a JVM-wide property and must be set before initialize, which places the
		// cache directory under it; each test sets it again because each gets a new
		// TemporaryFolder.
		System.setProperty("user.home", home.getRoot().getPath());
		RtdbServer server = new RtdbServer(0).start();
		try {
			int port = server.getPort();
			OPConnection conn = OPNetwork.getInstance().getConnection("127.0.0.1", port, "sa", "");
			OPDatabase db = conn.getDatabase();
			db.insert(db.createNode("UNIT"));
			DBNode unit = db.getNode("UNIT");
			// Record types 0 and 4; the FLOW type read back from the cache by ID below must still
			// be 4.
			unit.insert(Arrays.asList(unit.createPoint("AI", 0), unit.createPoint("FLOW", 4)));

			// 像 OPNetwork 装 OPServerImpl 那样
			OPServerImplMM mm = new OPServerImplMM();
			// Wired up by hand with its own session connects; initialize downloads the data and
			// writes a file named 0 plus one named by each node's ID.
			mm.setConnects(OPConnectsFactory.getSessionConnects("127.0.0.1", port, "sa", ""));
			mm.initialize();
			File dir = new File(home.getRoot(), ".pellevel/openPlant/cache/127.0.0.1_" + port);
			assertTrue(new File(dir, "0").isFile());
			assertTrue(new File(dir, "" + unit.getID()).isFile());

			// 服务器上改了的, 缓存里还是下载时的
			DBPoint flow = conn.getPoint("W3.UNIT.FLOW");
			flow.setDescription("流量");
			unit.update(flow);
			DBNode cached = mm.getNode("W3.UNIT");
			assertEquals(Arrays.asList("AI", "FLOW"), names(mm.getPoints(cached)));
			// The description set on the server after the download is not seen, so the cached
			// point still has an empty one.
			assertEquals("", mm.getPoint("W3.UNIT.FLOW").getDescription());
			assertEquals(4, (int) mm.getPoint(flow.getID()).getRecordType());
			// 长过字段(ED 60 字节)的描述截断写入缓存
			mm.getPoint("W3.UNIT.FLOW").setDescription("0123456789012345678901234567890123456789012345678901234567890123456789");
			assertEquals("012345678901234567890123456789012345678901234567890123456789", mm.getPoint("W3.UNIT.FLOW").getDescription());

			// Record type 3; insertPoint sends the point to the server and appends it to the
			// cached list, so the order becomes AI, FLOW, CNT.
			DBPoint cnt = cached.createPoint("CNT", 3);
			mm.insertPoint(Arrays.asList(cnt));
			assertNotNull(conn.getPoint("W3.UNIT.CNT"));
			assertEquals(Arrays.asList("AI", "FLOW", "CNT"), names(mm.getPoints(cached)));
			// The point is deleted through the cached instance fetched by its ID; afterwards
			// neither the server nor the cache knows the ID.
			mm.deletePoint(Arrays.asList(mm.getPoint(cnt.getID())));
			assertNull(conn.getPoint("W3.UNIT.CNT"));
			assertNull(mm.getPoint(cnt.getID()));
			assertEquals(Arrays.asList("AI", "FLOW"), names(mm.getPoints(cached)));

			mm.insertNode(Arrays.asList(mm.getDatabase(0).createNode("BOILER")));
			DBNode boiler = mm.getNode("W3.BOILER");
			assertEquals("W3.BOILER", boiler.getGlobalName());
			mm.deleteNode(Arrays.asList(boiler));
			assertNull(conn.getNode("W3.BOILER"));
			// After BOILER is deleted, only UNIT is left under database 0.
			assertEquals(1, mm.getNodes(mm.getDatabase(0)).size());
		} finally {
			server.close();
		}
	}

	@Test
	public void insertsPointsUnderANewNode() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		RtdbServer server = new RtdbServer(0).start();
		try {
			OPServerImplMM mm = new OPServerImplMM();
			mm.setConnects(OPConnectsFactory.getSessionConnects("127.0.0.1", server.getPort(), "sa", ""));
			mm.initialize();
			mm.insertNode(Arrays.asList(mm.getDatabase(0).createNode("BOILER")));
			DBNode boiler = mm.getNode("W3.BOILER");
			// 新结点的测点从未载入; 表达式比缓存帧(1024 字节)长
			DBPoint calc = boiler.createPoint("CALC", 0);
			// 600 CJK characters take more than 1024 bytes in a multibyte encoding, so the record
			// spans more than one frame.
			calc.setExpression(new String(new char[600]).replace("\0", "温"));
			mm.insertPoint(Arrays.asList(boiler.createPoint("T", 0), calc));
			// The points keep their insertion order, and the global name is built from the node's
			// global name.
			assertEquals(Arrays.asList("T", "CALC"), names(mm.getPoints(boiler)));
			assertEquals("W3.BOILER.CALC", mm.getPoint(calc.getID()).getGlobalName());
		} finally {
			server.close();
		}
	}

	/**
	 * Point names in list order, so the assertions above also check order.
	 */
	private static List<String> names(List<DBPoint> points) {
		List<String> result = new ArrayList<String>();
		for (DBPoint p : points)
			result.add(p.getName());
		return result;
	}
}
