/*
 * Exercises the object interface against the stub server, from OPNetwork's getConnection down to
 * browsing, editing, current values, history, statistics, alarms, queries and UDP sending. One
 * connection from the OPNetwork singleton is shared by every test. The class setup creates node
 * UNIT with points AI, CNT and FLOW, which most tests read or write. Some tests add their own
 * nodes (BOILER, HIS, DIG) or history at times apart from T. The server is closed after the class.
 */
package com.pellevel.net.oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellevel.net.OPConnectsFactory;
import com.pellevel.net.oo.im.DBPointImpl;
import com.pellevel.net.oo.im.OPDataImpl;
import com.pellevel.net.oo.im.OPHistoryImpl;
import com.pellevel.net.oo.im.OPMetadataImpl;
import com.pellevel.net.oo.im.OPServerImpl;
import com.pellevel.net.oo.qr.Compositor;
import com.pellevel.net.oo.qr.Condation;
import com.pellevel.net.oo.qr.Query;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.RtdbServer;

/**
 * 对象接口对实时数据库替身(stub.RtdbServer): 从 OPNetwork.getConnection 起的每项工作
 */
public class OPConnectionTest {

	private static final long T = 1700000000000L;

	private static RtdbServer server;
	private static OPConnection conn;
	private static DBNode unit;

	@BeforeClass
	public static void start() throws Exception {
		server = new RtdbServer(0).start();
		// Later calls with the same host, port and user return this same object (see
		// connectsAndReadsServerInfoAndScheme).
		conn = OPNetwork.getInstance().getConnection("127.0.0.1", server.getPort(), "sa", "");
		// 节点 UNIT 及测点 AI(AX), CNT(I4), FLOW(R8)
		OPDatabase db = conn.getDatabase();
		db.insert(db.createNode("UNIT"));
		// The node is re-read by name so that unit carries the server-given ID.
		unit = db.getNode("UNIT");
		unit.insert(Arrays.asList(unit.createPoint("AI", 0), unit.createPoint("CNT", 3), unit.createPoint("FLOW", 4)));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * Turns a list of objects into their names, for comparing with expected lists.
	 */
	private static List<String> names(List<? extends OPObject> objs) {
		List<String> result = new ArrayList<String>();
		for (OPObject o : objs)
			result.add(o.getName());
		return result;
	}

	/**
	 * Builds a value for p at the given time; the point decides the record type.
	 */
	private static OPData data(DBPoint p, long time, double value) {
		OPData d = p.createData();
		d.setDateTime(new Date(time));
		d.setValue(value);
		return d;
	}

	@Test
	public void connectsAndReadsServerInfoAndScheme() throws Exception {
		assertSame(conn, OPNetwork.getInstance().getConnection("127.0.0.1", server.getPort(), "sa", ""));
		// Without arguments, getConnection gives the connection already made.
		assertSame(conn, OPNetwork.getInstance().getConnection());
		assertEquals("127.0.0.1", conn.getHost());
		assertEquals(server.getPort(), conn.getPort());
		assertEquals("sa", conn.getUserName());
		assertEquals(System.currentTimeMillis(), conn.getServerTime().getTime(), 2000);
		OPDatabaseMetadata meta = conn.getDatabaseMetadata();
		assertEquals("0.3.2.0", meta.getProtocolVersion().toString());
		assertEquals("0.1.0.0", meta.getDatabaseVersion().toString());
		assertNotNull(meta.getEncoding());
		assertEquals(32, meta.getMetadata(OPMetadata.OBJECT_NODE, OPMetadata.STYLE_STATIC).getField("PN").getLength());
		// For every record type from AX to R8, the static RT field maps prepared value 4 to "R8",
		// and the dynamic AV has a length.
		for (int t = OPMetadata.OBJECT_AX; t <= OPMetadata.OBJECT_R8; t++) {
			OPMetadata st = meta.getMetadata(t, OPMetadata.STYLE_STATIC);
			assertEquals(t, (int) st.getID());
			assertEquals("R8", st.getField("RT").getPreparedValue(4));
			assertTrue(meta.getMetadata(t, OPMetadata.STYLE_DYNAMIC).getField("AV").getLength() > 0);
		}
		assertEquals(8, meta.getMetadata(OPMetadata.OBJECT_R8, OPMetadata.STYLE_DYNAMIC).getField("AV").getLength());
	}

	@Test
	public void printsAServerItCannotReach() throws Exception {
		// 像 OPNetwork 那样装起, 但那个端口上已没有服务器
		RtdbServer gone = new RtdbServer(0);
		gone.close();
		OPServerImpl c = new OPServerImpl();
		c.setConnects(OPConnectsFactory.getSessionConnects("127.0.0.1", gone.getPort(), "sa", ""));
		String s = c.toString();
		// The text after '[' comes from host, port and user alone, so printing needs no server.
		assertEquals("[127.0.0.1:" + gone.getPort() + "@sa]", s.substring(s.indexOf('[')));
	}

	@Test
	public void browsesDatabaseNodesAndPoints() throws Exception {
		OPDatabase db = conn.getDatabase();
		assertEquals("W3", db.getName());
		assertEquals(0, (int) conn.getDatabase("W3").getID());
		assertEquals(1, conn.getDatabases().size());
		assertEquals(Arrays.asList("UNIT"), names(db.getNodes()));
		assertEquals("W3.UNIT", db.getNode(unit.getID()).getGlobalName());
		assertEquals(unit.getID(), conn.getNode("W3.UNIT").getID());
		// ID 999 has no node and is dropped, not returned as null.
		assertEquals(1, conn.getNodesByID(Arrays.asList(unit.getID(), 999)).size());
		assertEquals(1, conn.getNodesByName(Arrays.asList("W3.UNIT")).size());

		assertEquals(Arrays.asList("AI", "CNT", "FLOW"), names(unit.getPoints()));
		DBPoint flow = unit.getPoint("FLOW");
		assertEquals("FLOW", unit.getPoint(flow.getID()).getName());
		assertEquals(flow.getID(), conn.getPoint("W3.UNIT.FLOW").getID());
		assertEquals(Arrays.asList("FLOW"), names(conn.getPointsByID(Arrays.asList(flow.getID()))));
		assertEquals(Arrays.asList("FLOW"), names(conn.getPointsByName(Arrays.asList("W3.UNIT.FLOW"))));
		// 测点设置: 类型和模板默认值
		assertEquals(4, (int) flow.getRecordType());
		assertEquals("R8", flow.getRecordTypeText());
		assertEquals(unit.getID(), flow.getParentID());
		assertEquals("W3.UNIT.FLOW", flow.getGlobalName());
		// Top value, archiving and compression type are template defaults, since the test never
		// set them.
		assertEquals(100.0, flow.getTopValue(), 0);
		assertTrue(flow.isArchive());
		assertEquals("死区", flow.getCompressTypeText());
		// 取值范围以外的值和文本: 没有对应
		flow.setCompressType(5);
		// Compression type 5 has no text.
		assertNull(flow.getCompressTypeText());
		// The KZ field has no ID for the text "旋转".
		assertNull(flow.getMetadata().getField("KZ").getPreparedID("旋转"));
	}

	@Test
	public void managesNodesAndPointsAndRefreshesThem() throws Exception {
		OPDatabase db = conn.getDatabase();
		DBNode boiler = db.createNode("BOILER");
		// The description and unit set before insert are stored on the server.
		boiler.setDescription("锅炉");
		db.insert(boiler);
		DBPoint temp = boiler.createPoint("TEMP", 0);
		temp.setEngineeringUnit("degC");
		boiler.insert(temp);
		assertEquals("锅炉", conn.getNode("W3.BOILER").getDescription());
		assertEquals("degC", conn.getPoint("W3.BOILER.TEMP").getEngineeringUnit());
		temp.setEngineeringUnit("K");
		boiler.update(temp);
		assertEquals("K", conn.getPoint(temp.getID()).getEngineeringUnit());

		// 服务器上的副本改了, refresh 取回
		DBPoint copy = conn.getPoint(temp.getID());
		copy.setDescription("出口温度");
		conn.updatePoint(Arrays.asList(copy));
		DBNode nodeCopy = conn.getNode(boiler.getID());
		nodeCopy.setDescription("一号锅炉");
		db.update(nodeCopy);
		temp.refresh();
		boiler.refresh();
		assertEquals("出口温度", temp.getDescription());
		assertEquals("一号锅炉", boiler.getDescription());

		// Cleans up by deleting the point through its node, and then the node itself.
		boiler.delete(temp);
		assertNull(conn.getPoint("W3.BOILER.TEMP"));
		db.delete(boiler);
		assertNull(conn.getNode("W3.BOILER"));
	}

	@Test
	public void writesAndReadsCurrentValues() throws Exception {
		DBPoint ai = unit.getPoint("AI"), cnt = unit.getPoint("CNT"), flow = unit.getPoint("FLOW");
		Map<DBPoint, Number> values = new HashMap<DBPoint, Number>();
		values.put(ai, 12.5);
		values.put(cnt, 7);
		// One timestamp for several points; each Number becomes that point's AV.
		conn.writeData(new Date(T), values);
		OPData d = data(flow, T + 60000, 2.25);
		OPStatus status = d.getStatus();
		status.setAlarmHigh(true);
		status.setAlarm2(true);
		status.setQuality("Fair");
		status.setAlarmCheck(true);
		// The changed status is set back on the data before writing.
		d.setStatus(status);
		conn.writeData(Collections.singletonMap(flow, d));

		Map<Integer, OPData> byId = conn.getDataByID(Arrays.asList(ai.getID(), cnt.getID()));
		assertEquals(12.5, byId.get(ai.getID()).getValue(), 0);
		assertEquals(new Date(T), byId.get(ai.getID()).getDateTime());
		// I4 prints as the whole number "7".
		assertEquals("7", byId.get(cnt.getID()).getValueString("AV"));
		assertEquals(2.25, conn.getDataByName(Arrays.asList("W3.UNIT.FLOW")).get("W3.UNIT.FLOW").getValue(), 0);
		assertEquals(new Date(T + 60000), conn.getData("W3.UNIT.FLOW").getDateTime());
		assertEquals(2.25, flow.getValue(), 0);
		assertEquals(new Date(T + 60000), flow.getTime());
		assertTrue(flow.getStatus().isAlarmHigh() && flow.getStatus().isAlarm2() && !flow.getStatus().isAlarm());
		assertEquals("Fair", flow.getStatus().getQuality());
		assertEquals("2.25", flow.getValueString("DATA.AV"));
		// The status word in upper-case hex with an H suffix, for example 0x1A gives "1AH".
		assertEquals(Integer.toHexString(status.getValue()).toUpperCase() + "H", flow.getValueString("DATA.AS_HEX"));
		// Alarm check was set before writing and acknowledge was not, so they read "Yes" and "No".
		assertEquals("Yes", flow.getValueString(DBPoint.FIELDV_ALMCHK));
		assertEquals("No", flow.getValueString(DBPoint.FIELDV_ALMACK));
	}

	@Test
	public void dataTakesTheTemplateSetLast() throws Exception {
		OPDataImpl d = (OPDataImpl) unit.getPoint("FLOW").createData();
		// Data for FLOW starts on the R8 dynamic template, with an 8-byte AV.
		assertEquals(8, d.getMetadata().getField("AV").getLength());
		d.setFieldTemplate(((OPMetadataImpl) conn.getDatabaseMetadata().getMetadata(OPMetadata.OBJECT_AX, OPMetadata.STYLE_DYNAMIC)).getTemplate());
		// After setFieldTemplate the AX template's 4-byte AV applies.
		assertEquals(4, d.getMetadata().getField("AV").getLength());
	}

	@Test
	public void writesReadsAndDeletesHistory() throws Exception {
		DBPoint ai = unit.getPoint("AI"), flow = unit.getPoint("FLOW");
		// One hour before T, so this history stays apart from other tests' samples.
		long t0 = T - 3600000;
		OPHistory<DBPoint> his = conn.createHistory();
		for (int i = 0; i < 3; i++) {
			his.putData(ai, data(ai, t0 + i * 10000, i));
			his.putData(flow, data(flow, t0 + i * 10000, i * 2));
		}
		conn.writeHistory(his);

		Date from = new Date(t0), to = new Date(t0 + 20000);
		OPHistory<DBPoint> back = conn.getHistory(Arrays.asList(ai, flow), from, to, OPHistory.HISTORY_SAMPLE, 10);
		// The sample mode with a 10 s step gives the times 0, 10 and 20 s.
		assertEquals(Arrays.asList(from, new Date(t0 + 10000), to), back.getDates());
		// FLOW at 20 s is 2 · 2 = 4.
		assertEquals(4.0, back.getData(flow, to).getValue(), 0);
		List<String> names = Arrays.asList("W3.UNIT.AI");
		// Every mode from sample to plot must return some times.
		for (short mode = OPHistory.HISTORY_SAMPLE; mode <= OPHistory.HISTORY_PLOT; mode++)
			assertFalse(conn.getHistoryByName(names, from, to, 10, mode).getDates().isEmpty());
		conn.deleteHistoryByName(names, from, to);
		// After the delete, no data is left in the window.
		assertEquals(0, conn.getHistoryByName(names, from, to, 10, OPHistory.HISTORY_SAMPLE).getDataCount());
	}

	@Test
	public void historySetDataReplacesWhatItHeld() throws Exception {
		DBPoint ai = unit.getPoint("AI");
		OPHistoryImpl<DBPoint> his = (OPHistoryImpl<DBPoint>) conn.createHistory();
		his.putData(ai, data(ai, T, 1));
		assertEquals(1, his.getDates().size());
		// Setting an empty map drops the held times and keys.
		his.setData(new HashMap<DBPoint, OPBlock[]>());
		assertTrue(his.getDates().isEmpty());
		assertTrue(his.getKeys().isEmpty());
	}

	@Test
	public void writeHistoryNamesThePointThatFailed() throws Exception {
		OPDatabase db = conn.getDatabase();
		db.insert(db.createNode("HIS"));
		DBNode his = db.getNode("HIS");
		List<DBPoint> points = new ArrayList<DBPoint>();
		for (int i = 0; i < 6; i++)
			points.add(his.createPoint("P" + i, 0));
		his.insert(points);
		// P3 is deleted from the server but still given history below.
		DBPoint gone = points.get(3);
		his.delete(gone);
		OPHistory<DBPoint> h = conn.createHistory();
		for (DBPoint p : points)
			h.putData(p, data(p, T, 1));
		try {
			conn.writeHistory(h);
			fail();
		} catch (OPException e) {
			for (DBPoint p : points)
				assertEquals(p.getName(), p == gone, e.getMessage().contains("at " + p));
		}
	}

	@Test
	public void readsHistoryStatistics() throws Exception {
		DBPoint cnt = unit.getPoint("CNT");
		// Two hours before T; CNT gets 1, 2, 3 at 10, 20 and 30 s.
		long t0 = T - 7200000;
		OPHistory<DBPoint> his = conn.createHistory();
		for (int i = 1; i <= 3; i++)
			his.putData(cnt, data(cnt, t0 + i * 10000, i));
		conn.writeHistory(his);

		List<DBPoint> points = Arrays.asList(cnt);
		Date from = new Date(t0), to = new Date(t0 + 40000);
		for (int type = OPStat.STAT_SUM; type <= OPStat.STAT_CAVG; type++) {
			// A null interval gives one segment for the whole window.
			OPHistoryStat<DBPoint> stat = conn.getHistoryStat(points, from, to, type, null);
			Double v = stat.getStat(cnt, stat.getBeginnings().get(0)).getValue();
			if (type == OPStat.STAT_MAX || type == OPStat.STAT_MIN)
				assertEquals(type == OPStat.STAT_MAX ? 3.0 : 1.0, v, 0);
			else
				assertNotNull(v);
		}
		// One call returns every statistic of the segment together.
		OPHistoryStats<DBPoint> stats = conn.getHistoryStats(points, from, to, null);
		OPStats s = stats.getStats(cnt, stats.getBeginnings().get(0));
		assertEquals(3.0, s.getMax(), 0);
		assertEquals(1.0, s.getMin(), 0);
		assertNotNull(s.getAvg());
	}

	@Test
	public void readsAlarms() throws Exception {
		DBPoint ai = unit.getPoint("AI");
		// Cut to whole seconds, for example 1700000000123 becomes 1700000000000.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// 报警来自当前值状态里的报警位
		OPData d = data(ai, now, 80);
		OPStatus status = d.getStatus();
		status.setAlarmHigh(true);
		d.setStatus(status);
		conn.writeData(Collections.singletonMap(ai, d));

		// Current alarms of this point come from the alarm-high bit just written.
		List<OPAlarmData> alarms = conn.getAlarm(ai.getID());
		assertEquals(1, alarms.size());
		assertEquals(ai.getID(), alarms.get(0).getPointID());
		assertEquals(80.0, alarms.get(0).getValue(), 0);
		// Alarm history within ±60 s of the write, with null as the first argument.
		List<OPAlarmData> past = conn.getAlarmHistory(null, new Date(now - 60000), new Date(now + 60000));
		assertEquals(ai.getID(), past.get(0).getPointID());
	}

	@Test
	public void queriesFetchedPoints() throws Exception {
		Query<DBPoint> q = new Query<DBPoint>();
		// RT equals 0 (AX), or PN matches a keyword of "cnt,x": AI and CNT match, FLOW does not.
		q.setCondation(Condation.createCondationLogic(Condation.createCondationNumber("RT", Condation.EQUALS, 0), Condation.OR,
				Condation.createCondationStringByKeyWords("PN", "cnt,x")));
		Compositor<DBPoint> byId = new Compositor<DBPoint>();
		byId.setFieldName("ID");
		byId.setDesc(true);
		q.setOrder(byId);
		// Sorted by ID, highest first; the expected order needs CNT's ID above AI's.
		assertEquals(Arrays.asList("CNT", "AI"), names(q.exec(unit.getPoints())));
	}

	/** 调用方自己的测点: 值和时间不问服务器 */
	static class Sample extends DBPointImpl {
		final DBPoint of;
		final double value;
		final long time;

		Sample(DBPoint of, double value, long time) {
			this.of = of;
			this.value = value;
			this.time = time;
		}

		public Integer getID() {
			return of.getID();
		}

		public Integer getRecordType() {
			return of.getRecordType();
		}

		public Double getValue() {
			return value;
		}

		public Date getTime() {
			return new Date(time);
		}
	}

	@Test
	public void sendsValuesByUdp() throws Exception {
		DBPoint ai = unit.getPoint("AI"), flow = unit.getPoint("FLOW");
		// 12 条 R8(19 字节)和 1075 条 AX(15 字节)之后包里只剩 17 字节, 再来一条 R8
		List<DBPoint> batch = new ArrayList<DBPoint>();
		for (int i = 0; i < 12; i++)
			batch.add(new Sample(flow, i, T));
		for (int i = 0; i < 1075; i++)
			batch.add(new Sample(ai, i, T));
		batch.add(new Sample(flow, 99.5, T + 1000));
		conn.sendData(batch);

		List<Integer> ids = Arrays.asList(ai.getID(), flow.getID());
		Map<Integer, OPData> back = conn.getDataByID(ids);
		// Polls up to 5 s, until the last FLOW value 99.5 arrives.
		for (int i = 0; i < 50 && back.get(flow.getID()).getValue() != 99.5; i++) {
			Thread.sleep(100);
			back = conn.getDataByID(ids);
		}
		// The last AX sent had i = 1074.
		assertEquals(1074.0, back.get(ai.getID()).getValue(), 0);
		assertEquals(99.5, back.get(flow.getID()).getValue(), 0);
		assertEquals(new Date(T + 1000), back.get(flow.getID()).getDateTime());
	}

	@Test
	public void sendsDigitalValuesByUdpAndClosesTheSocket() throws Exception {
		OPDatabase db = conn.getDatabase();
		db.insert(db.createNode("DIG"));
		DBNode dig = db.getNode("DIG");
		try {
			DBPoint dx = dig.createPoint("DX", 1);
			dig.insert(dx);
			// Counts open file descriptors before the sends; the cast needs a Unix JVM.
			UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			long fds = os.getOpenFileDescriptorCount();
			for (int i = 0; i < 20; i++)
				conn.sendData(Arrays.asList(new Sample(dx, 1, T + i * 1000)));
			// Twenty sends must grow the count by fewer than 10, so each send's socket is closed.
			assertTrue(os.getOpenFileDescriptorCount() - fds < 10);
			// Waits up to 5 s for the last sample's time (19 s).
			for (int i = 0; i < 50 && !new Date(T + 19000).equals(dx.getTime()); i++)
				Thread.sleep(100);
			assertEquals(1.0, dx.getValue(), 0);
		} finally {
			// Removes the DIG node whatever the outcome.
			db.delete(dig);
		}
	}
}
