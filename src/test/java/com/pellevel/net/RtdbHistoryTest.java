/*
 * Covers history, statistics and alarms through the client against the stub server: writing
 * history by name and ID, reading it raw, on a grid and for plotting, then deleting, per-interval
 * statistics, alarm records and refused requests. All tests share one server and one session
 * connection set, opened with a null user and password. Each test borrows a connection before it
 * runs and returns it after. points() makes the fixtures, his() builds samples keyed by point
 * name, and assertValues() checks AV sequences.
 */
package com.pellevel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pellevel.net.exception.io.UsersException;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.RtdbServer;

/**
 * 历史, 统计和报警经客户端到实时数据库替身(stub.RtdbServer): 写, 三种方式读, 删, 统计, 报警; 然后是出错的情形
 */
public class RtdbHistoryTest {

	private static final long T = 1700000000000L;
	/**
	 * A 20-second window from T.
	 */
	private static final Date FROM = new Date(T), TO = new Date(T + 20000);

	private static RtdbServer server;
	private static OPSessionConnects connects;
	private IOPConnect c;

	@BeforeClass
	public static void start() throws IOException {
		server = new RtdbServer(0).start();
		connects = OPConnectsFactory.getSessionConnects("127.0.0.1", server.getPort(), null, null);
	}

	@AfterClass
	public static void stop() throws IOException {
		server.close();
	}

	@Before
	public void connect() {
		c = connects.getConnect();
		assertNotNull(c);
	}

	@After
	public void free() {
		connects.freeConnect(c);
	}

	/** 新节点下的 AI(AX), CNT(I4), FLOW(R8) */
	private OPStaticInfo[] points(String node) throws IOException {
		int nd = c.insertNode(c.createNode(0, node)).getID();
		// Type codes 0, 3 and 4 give AX, I4 and R8, matching the record types that his() is given.
		return c.insertPointStaticInfos(new OPStaticInfo[] { c.createStaticInfo(nd, "AI", 0), c.createStaticInfo(nd, "CNT", 3),
				c.createStaticInfo(nd, "FLOW", 4) });
	}

	/** 秒 s 起的样本, 类型取自测点 */
	private Map<String, OPHisData[]> his(String name, String type, int[] s, double... v) {
		// Sample i is at T + s[i] seconds with value v[i], so s needs at least v.length entries.
		OPHisData[] datas = new OPHisData[v.length];
		for (int i = 0; i < v.length; i++) {
			datas[i] = c.createHisData(type);
			datas[i].putValue("TM", T + s[i] * 1000L);
			datas[i].putValue("AV", v[i]);
		}
		// The single-entry map can be passed straight to insertPointHistorys.
		return Collections.singletonMap(name, datas);
	}

	/**
	 * The 1e-5 tolerance covers AX values, whose AV is 4 bytes wide (see OPConnectionTest), so 0.6
	 * comes back only close to 0.6.
	 */
	private static void assertValues(OPHisData[] datas, double... v) {
		assertEquals(v.length, datas.length);
		for (int i = 0; i < v.length; i++)
			assertEquals(v[i], datas[i].getAV(), 1e-5);
	}

	@Test
	public void writesHistoryByNameAndIdAndUpdatesIt() throws IOException {
		OPStaticInfo[] p = points("write");
		String ai = "W3.WRITE.AI";
		// Both insert overloads return one status per point, and 0 means written.
		assertArrayEquals(new int[] { 0 }, c.insertPointHistorys(his(ai, "AX", new int[] { 0, 10 }, 1, 2)));
		assertArrayEquals(new int[] { 0 }, c.insertPointHistorys(his(ai, "AX", new int[] { 20 }, 3), true));
		// The empty key is only used to borrow the sample array; it is written by ID below.
		OPHisData[] flow = his("", "R8", new int[] { 0, 10 }, 0.5, 1.5).get("");
		assertArrayEquals(new int[] { 0 }, c.insertPointHistorysByID(Collections.singletonMap(p[2].getID(), new OPHisData[] { flow[0] })));
		assertArrayEquals(new int[] { 0 }, c.insertPointHistorysByID(Collections.singletonMap(p[2].getID(), new OPHisData[] { flow[1] }), true));
		// 同一时间的样本被替换
		assertEquals(0, c.updatePointHistory(ai, his(ai, "AX", new int[] { 10 }, 5).get(ai)));
		assertArrayEquals(new int[] { 0 }, c.updatePointHistorys(his("W3.WRITE.FLOW", "R8", new int[] { 0 }, 0.25)));

		OPHisData[] back = c.getPointHistory(ai, FROM, TO, 0);
		assertValues(back, 1, 5, 3);
		assertEquals(T + 10000, back[1].getTime());
		// 复制的记录自有其值
		back[1].clone().putValue("AV", 7);
		assertValues(back, 1, 5, 3);
		assertValues(c.getPointHistory("W3.WRITE.FLOW", FROM, TO, 0), 0.25, 1.5);
	}

	@Test
	public void readsHistoryRawOnAGridAndForAPlot() throws IOException {
		points("read");
		String ai = "W3.READ.AI", cnt = "W3.READ.CNT";
		int[] s = { 0, 5, 10, 15, 20 };
		c.insertPointHistorys(his(ai, "AX", s, 3, 0, 10, 1, 4));
		c.insertPointHistorys(his(cnt, "I4", s, 3, 0, 10, 1, 4));

		// Ending at 12 s cuts off the samples at 15 s and 20 s.
		assertValues(c.getPointHistory(ai, FROM, new Date(T + 12000), 0), 3, 0, 10);
		// 每 4 秒一个值, 两端都含: AX 线性, I4 保持
		OPHisData[] span = c.getPointHistory(ai, FROM, TO, 1, 4);
		// Grid 0, 4, …, 20 s over samples 3@0, 0@5, 10@10, 1@15, 4@20. At 4 s: 3 + (0−3)·4/5 =
		// 0.6. At 8 s: 10·3/5 = 6. At 12 s: 10 − 9·2/5 = 6.4. At 16 s: 1 + 3/5 = 1.6.
		assertValues(span, 3, 0.6, 6, 6.4, 1.6, 4);
		assertEquals(T + 8000, span[2].getTime());
		Map<String, OPHisData[]> both = c.getPointHistorys(new String[] { ai, cnt }, FROM, TO, 1, 4);
		// I4 holds the last value: 3 at 0 and 4 s, 0 at 8 s, 10 at 12 s, 1 at 16 s, 4 at 20 s.
		assertValues(both.get(cnt), 3, 3, 0, 10, 1, 4);
		// The "2" variant keys each point's samples by time.
		assertEquals(6.0, c.getPointHistorys2(new String[] { ai }, FROM, TO, 1, 4).get(ai).get(T + 8000).getAV(), 1e-5);
		// 某一时刻的值
		OPHisData at = c.getPointHistoryValue(ai, new Date(T + 12000));
		// Interpolated as on the grid: 6.4 at 12 s.
		assertEquals(6.4, at.getAV(), 1e-5);
		assertEquals(T + 12000, at.getTime());
		// No raw sample lies at 12 s, but the value picked must carry the requested time.
		assertEquals(T + 12000, HistoryTranslate.getDataByTime(T + 12000, c.getPointHistory(ai, FROM, TO, 0)).getTime());
		// I4 at 12 s holds the value 10 from 10 s.
		assertEquals(10, c.getPointHistorys(new String[] { ai, cnt }, new Date(T + 12000)).get(cnt).getAV(), 0);
		// 画线: 每段的首, 最小, 最大, 末
		assertValues(c.getPointHistory(ai, FROM, TO, 2, 20), 3, 0, 10, 4);
	}

	/** 0.3.0.20 之前的服务器没有批量读取; 之后连上的新服务器不改它的读法 */
	@Test
	public void anOlderServerIsReadWithoutBatchBesideANewerOne() throws IOException, UsersException {
		RtdbServer old = new RtdbServer(0);
		old.version = new byte[] { 0, 3, 0, 0 };
		old.handle(OPNetConst.URL_OBJECT_ARCHIVE, null);
		OPConnect o = new OPConnect("127.0.0.1", old.start().getPort(), null, null);
		// A newer server is connected afterwards, and reads on the old connection must still work.
		OPConnect n = new OPConnect("127.0.0.1", server.getPort(), null, null);
		try {
			int nd = o.insertNode(o.createNode(0, "old")).getID();
			o.insertPointStaticInfo(o.createStaticInfo(nd, "AI", 0));
			String ai = "W3.OLD.AI";
			o.insertPointHistorys(his(ai, "AX", new int[] { 0, 10 }, 1, 2));
			assertValues(o.getPointHistory(ai, FROM, TO, 0), 1, 2);
			// Statistic type 9 is the maximum (see computesStatisticsPerInterval): max(1, 2) = 2.
			assertEquals(2, o.getPointStat(ai, FROM, TO, 9, 20)[0].getValue(), 0);
		} finally {
			o.close();
			n.close();
			old.close();
		}
	}

	@Test
	public void deletesHistoryInARange() throws IOException {
		points("delete");
		String ai = "W3.DELETE.AI", flow = "W3.DELETE.FLOW";
		int[] s = { 0, 10, 20 };
		c.insertPointHistorys(his(ai, "AX", s, 1, 2, 3));
		c.insertPointHistorys(his(flow, "R8", s, 1, 2, 3));
		// The range includes both ends, so the samples at 0 s and 10 s go and only 3 is left.
		assertEquals(0, c.deletePointHistorys(new OPHisDeleteDelegate(ai, T, T + 10000)));
		assertValues(c.getPointHistory(ai, FROM, TO, 0), 3);
		// A range of zero width removes just the sample at 10 s.
		assertArrayEquals(new int[] { 0 }, c.deletePointHistorys(new OPHisDeleteDelegate[] { new OPHisDeleteDelegate(flow, T + 10000, T + 10000) }));
		assertValues(c.getPointHistory(flow, FROM, TO, 0), 1, 3);
	}

	@Test
	public void computesStatisticsPerInterval() throws IOException {
		points("stat");
		String ai = "W3.STAT.AI";
		c.insertPointHistorys(his(ai, "AX", new int[] { 0, 5, 20, 30 }, 2, 4, 6, 8));
		Date to = new Date(T + 40000);
		// 两段 [0, 20) 和 [20, 40]: 流量, 最大, 最小, 平均, 时间加权平均, 方差
		double[][] expected = { { 70, 140 }, { 4, 8 }, { 2, 6 }, { 3, 7 }, { 3.5, 7 }, { 1, 1 } };
		// Types 8 to 13 are matched with the rows of expected in order.
		for (int type = 8; type <= 13; type++) {
			OPStatData[] stat = c.getPointStats(new String[] { ai }, FROM, to, type, 20).get(ai);
			// The second segment starts 20 s after FROM.
			assertEquals(T + 20000, stat[1].getTime());
			assertEquals(expected[type - 8][0], stat[0].getValue(), 1e-9);
			assertEquals(expected[type - 8][1], stat[1].getValue(), 1e-9);
		}
		// Without an interval, the whole 40 s window is one segment.
		assertEquals(8, c.getPointStat(ai, FROM, to, 9)[0].getValue(), 0); // 整段
		// Type 15 brings every statistic of a segment in one record; the maximum, 8, is at 30 s.
		OPSumStatData sum = (OPSumStatData) c.getPointStat(ai, FROM, to, 15, 20)[1];
		assertEquals(140, sum.getSum(), 0);
		assertEquals(6, sum.getMin(), 0);
		assertEquals(T + 30000, sum.getMaxTime());
		assertEquals(7, sum.getCavg(), 0);
		assertEquals(1, sum.getVariance(), 0);
	}

	@Test
	public void recordsAlarmsAsTheyStart() throws IOException {
		OPStaticInfo[] p = points("alarm");
		OPDynamicData d = c.createDynamicData("AX");
		d.putValue("TM", T);
		d.putValue("AV", 80f);
		d.setAlarmHigh(true);
		c.insertPointDynamicData(p[0].getID(), d);
		d = c.createDynamicData("R8");
		d.putValue("TM", T + 1000);
		d.putValue("AV", 0.5);
		d.setAlarmLow(true);
		c.insertPointDynamicData(p[2].getID(), d);
		// Current alarms (true) with no time window: both points, AI first.
		List<AlarmData> now = c.requestAlrmRecord(null, null, true);
		assertEquals(2, now.size());
		assertEquals(p[0].getID(), now.get(0).getPID());
		assertEquals(80, now.get(0).getValue(), 0);
		assertTrue(now.get(0).isHeigh());
		// AI 恢复后只剩 FLOW 在报警; 历史里两个都在
		d = c.createDynamicData("AX");
		d.putValue("TM", T + 2000);
		c.insertPointDynamicData(p[0].getID(), d);
		// Filtered by the node ID.
		now = c.requestAlrmRecord(p[0].getND(), null, null, true);
		assertEquals(1, now.size());
		assertTrue(now.get(0).isLow());
		Date from = new Date(T), to = new Date(T + 5000);
		// History over 0 to 5 s still holds both alarms.
		assertEquals(2, c.requestAlrmRecord(from, to, false).size());
		AlarmData ai = c.requestAlrmRecord(p[0].getID(), from, to, false).get(0);
		assertEquals(new Date(T), ai.getAlarmTime());
		assertEquals(80, ai.getValue(), 0);
		List<AlarmData> flow = c.requestAlrmRecord("W3.ALARM.FLOW", from, to, false);
		assertEquals(1, flow.size());
		assertEquals(0.5, flow.get(0).getValue(), 0);
		// From 3 s on there are none, since alarms are kept at their start times, 0 s and 1 s.
		assertEquals(0, c.requestAlrmRecord(new Date(T + 3000), to, false).size());
	}

	@Test
	public void refusedRequestsAreNotSent() throws IOException {
		points("refused");
		String[] ai = { "W3.REFUSED.AI" };
		// Each refused request returns null without being sent.
		assertNull(c.getPointStats(ai, FROM, TO, 2, 10)); // 2 是历史方式
		assertNull(c.getPointStats(ai, FROM, TO, 9, 1)); // 间隔须 > 1
		assertNull(c.getPointHistorys(ai, FROM, TO, 3, 10));
		assertNull(c.getPointHistorys(ai, FROM, TO, 1, 0));
		assertNull(c.getPointHistorys(ai, TO, FROM, 0, 1));
		// A valid request on the same connection still works and returns an empty array.
		assertEquals(0, c.getPointHistorys(ai, FROM, TO, 0, 1).get(ai[0]).length); // 连接仍可用
	}

	@Test
	public void anUnknownPointReadsAsAbsentAndIsRefused() throws IOException {
		points("known");
		String ai = "W3.KNOWN.AI", none = "W3.NONE.X";
		Map<String, OPHisData[]> his = c.getPointHistorys(new String[] { none, ai }, FROM, TO, 0, 1);
		// An unknown name is kept as a key with a null value.
		assertTrue(his.containsKey(none));
		assertNull(his.get(none));
		assertNotNull(his.get(ai));
		assertNull(c.getPointStat(none, FROM, TO, 9, 10));
		assertNull(c.getPointHistoryValue(none, FROM));
		// Writing to or deleting from an unknown point gives a non-zero status.
		assertTrue(c.insertPointHistorys(his(none, "AX", new int[] { 0 }, 1))[0] != 0);
		assertTrue(c.deletePointHistorys(new OPHisDeleteDelegate(none, T, T)) != 0);
	}
}
