/*
 * Stand-in for the history, statistics and alarm service of the real-time database server (part of the
 * stand-in RtdbServer, installed by its constructor). It keeps each point's history samples (written by
 * insertPointHistorys and the like) and computes every select from them: mode 0 the raw samples, 1 the values
 * on a grid of interval seconds (linear for AX/R8, held for the others, as net.HistoryTranslate), 2 the
 * samples that draw each interval, and the statistics 8..13 and 15 per interval. Alarms come from the status
 * of each current-value write (store.hooks): an alarm starts when the alarm bits of OPDynamicData turn on or
 * change, and lasts while they are on. Replies send history and statistics newest first.
 */
package stub;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class RtdbHistory implements RtdbServer.Handler, RtdbStore.WriteHook {

	// 报警位: 报警 7, 二级 4, 高 3, 低 2
	private static final int ALARM_BITS = 0x80 | 0x10 | 0x08 | 0x04;

	private final RtdbStore store;
	// 测点 ID -> 时间(秒) -> 记录
	private final Map<Integer, TreeMap<Integer, byte[]>> history = new HashMap<Integer, TreeMap<Integer, byte[]>>();
	// 报警历史(按开始的先后)和报警中的测点
	private final List<Alarm> alarms = new ArrayList<Alarm>();
	private final Map<RtdbStore.Obj, Alarm> active = new LinkedHashMap<RtdbStore.Obj, Alarm>();

	/** 报警开始时的时间, 测点, 状态, 值 */
	private static class Alarm {
		final int time, status;
		final RtdbStore.Obj point;
		final Number value;

		Alarm(int time, RtdbStore.Obj point, int status, Number value) {
			this.time = time;
			this.point = point;
			this.status = status;
			this.value = value;
		}
	}

	private RtdbHistory(RtdbStore store) {
		this.store = store;
	}

	public static void install(RtdbServer s) {
		RtdbHistory h = new RtdbHistory(s.store);
		s.store.hooks.add(h);
		s.handle(OPNetConst.URL_OBJECT_HISTORY, h);
		s.handle(OPNetConst.URL_OBJECT_ARCHIVE, h);
		s.handle(OPNetConst.URL_CHILD_ALARM, h);
	}

	public void handle(RtdbServer server, RtdbServer.Request r) throws IOException {
		if (r.cmd == 110 && r.url == OPNetConst.URL_CHILD_ALARM)
			alarms(r);
		else if (r.cmd == 110)
			select(r, r.url == OPNetConst.URL_OBJECT_ARCHIVE);
		else if (r.cmd == 150 && r.url == OPNetConst.URL_OBJECT_HISTORY)
			write(r);
		else if (r.cmd == 140 && r.url == OPNetConst.URL_OBJECT_HISTORY)
			delete(r);
		else
			RtdbServer.error(r.out, RtdbStore.UNSUPPORTED);
	}

	private Object field(int t, byte[] rec, String name) {
		return OPObjectUtils.getValue(store.dynamics.get(t).get(name), rec, RtdbStore.CHARSET);
	}

	private int time(int t, byte[] rec) {
		return (Integer) field(t, rec, "TM");
	}

	private Number value(int t, byte[] rec) {
		return (Number) field(t, rec, "AV");
	}

	private int status(int t, byte[] rec) {
		return ((Number) field(t, rec, "AS")).intValue();
	}

	private TreeMap<Integer, byte[]> samples(RtdbStore.Obj p) {
		TreeMap<Integer, byte[]> s = history.get(p.id());
		if (s == null)
			history.put(p.id(), s = new TreeMap<Integer, byte[]>());
		return s;
	}

	/** 写历史: 每页 主键, 类型, m 条记录; 同一时间的样本被替换 */
	private void write(RtdbServer.Request r) throws IOException {
		int[] rets = new int[r.count];
		for (int i = 0; i < r.count; i++) {
			RtdbStore.Obj p = store.point(r.readKey());
			int t = 32 + r.in.readByte();
			OPSchemeNodeTemplate dyn = store.dynamics.get(t);
			if (dyn == null || dyn.get("TM") == null)
				throw new IOException("type " + (t - 32));
			rets[i] = p == null ? RtdbStore.NOT_EXIST : p.template != t ? RtdbStore.BAD_TYPE : 0;
			for (int j = r.in.readInt(); j > 0; j--) {
				byte[] rec = new byte[dyn.getTotalLength()];
				r.in.readFully(rec);
				if (rets[i] == 0)
					samples(p).put(time(t, rec), rec);
			}
		}
		RtdbServer.ok(r.out, r.count);
		for (int ret : rets)
			r.out.writeInt(ret);
		RtdbServer.end(r.out);
	}

	/** 删历史: 名称, 起止秒, 两端都含 */
	private void delete(RtdbServer.Request r) throws IOException {
		int[] rets = new int[r.count];
		for (int i = 0; i < r.count; i++) {
			RtdbStore.Obj p = store.point(r.readString());
			int from = r.in.readInt(), to = r.in.readInt();
			if (p == null)
				rets[i] = RtdbStore.NOT_EXIST;
			else if (from <= to)
				samples(p).subMap(from, true, to, true).clear();
		}
		RtdbServer.ok(r.out, r.count);
		for (int ret : rets)
			r.out.writeInt(ret);
		RtdbServer.end(r.out);
	}

	/** 历史和统计: 每个主键 类型, 0, 起, 止, 间隔; batch 时应答每项带 1 和序号, 以非 1 的字节结束 */
	private void select(RtdbServer.Request r, boolean batch) throws IOException {
		Object[] keys = new Object[r.count];
		int[][] args = new int[r.count][];
		for (int i = 0; i < r.count; i++) {
			keys[i] = r.readKey();
			args[i] = new int[] { r.in.readInt(), r.in.readInt(), r.in.readInt(), r.in.readInt(), r.in.readInt() };
		}
		DataOutputStream out = r.out;
		RtdbServer.ok(out, r.count);
		for (int i = 0; i < r.count; i++) {
			RtdbStore.Obj p = store.point(keys[i]);
			int type = args[i][0], from = args[i][2], to = args[i][3], iv = args[i][4];
			if (batch) {
				out.writeByte(1);
				out.writeInt(i);
			}
			if (p == null) {
				RtdbServer.fail(out, RtdbStore.NOT_EXIST);
				continue;
			}
			if (from > to || type != 0 && iv < 1 || type > 2 && type < 8 || type == 14 || type > 15) {
				RtdbServer.fail(out, RtdbStore.BAD_PARAM);
				continue;
			}
			List<byte[]> recs = type <= 2 ? history(p, type, from, to, iv) : stats(p, type, from, to, iv);
			out.writeByte(p.template);
			if (recs.size() > 0 || batch)
				out.writeInt(recs.size());
			for (int j = recs.size() - 1; j >= 0; j--) // 新的在前
				out.write(recs.get(j));
			if (!batch)
				out.writeInt(0);
		}
		if (batch)
			out.writeByte(0);
		RtdbServer.end(out);
	}

	private List<byte[]> history(RtdbStore.Obj p, int mode, int from, int to, int iv) {
		int t = p.template;
		TreeMap<Integer, byte[]> s = samples(p);
		List<byte[]> recs = new ArrayList<byte[]>();
		if (mode == 0) { // 原始样本
			recs.addAll(s.subMap(from, true, to, true).values());
		} else if (mode == 1) { // from 到 to 每 iv 秒一个值, 两端都含; 样本之外保持最近的
			for (long g = from;; g += iv) {
				int tm = (int) Math.min(g, to);
				Map.Entry<Integer, byte[]> a = s.floorEntry(tm), b = s.ceilingEntry(tm);
				if (a == null)
					a = b;
				if (b == null)
					b = a;
				if (a != null) {
					Object av = value(t, a.getValue());
					if ((t == 32 || t == 36) && b.getKey() > a.getKey()) { // AX, R8 线性
						double v1 = value(t, a.getValue()).doubleValue(), v2 = value(t, b.getValue()).doubleValue();
						av = v1 + (v2 - v1) * (tm - a.getKey()) / (b.getKey() - a.getKey());
					}
					recs.add(store.record(t, tm, status(t, a.getValue()), av));
				}
				if (g >= to)
					break;
			}
		} else { // 每段画线的样本: 首, 最小, 最大, 末
			for (long b = from; b < to || b == from; b += iv) {
				int e = (int) Math.min(b + iv, to);
				NavigableMap<Integer, byte[]> seg = s.subMap((int) b, true, e, e == to);
				if (seg.isEmpty())
					continue;
				Map.Entry<Integer, byte[]> min = seg.firstEntry(), max = min;
				for (Map.Entry<Integer, byte[]> x : seg.entrySet()) {
					double v = value(t, x.getValue()).doubleValue();
					if (v < value(t, min.getValue()).doubleValue())
						min = x;
					if (v > value(t, max.getValue()).doubleValue())
						max = x;
				}
				for (Map.Entry<Integer, byte[]> x : seg.entrySet())
					if (x.getKey().equals(seg.firstKey()) || x.getKey().equals(min.getKey()) || x.getKey().equals(max.getKey()) || x.getKey().equals(seg.lastKey()))
						recs.add(x.getValue());
			}
		}
		return recs;
	}

	/** 每段 [b, b+iv) (末段含 to) 的统计; 流量和时间加权平均按每个样本保持到下一个样本 */
	private List<byte[]> stats(RtdbStore.Obj p, int type, int from, int to, int iv) throws IOException {
		int t = p.template;
		TreeMap<Integer, byte[]> s = samples(p);
		List<byte[]> recs = new ArrayList<byte[]>();
		for (long b = from; b < to; b += iv) {
			int e = (int) Math.min(b + iv, to);
			NavigableMap<Integer, byte[]> seg = s.subMap((int) b, true, e, e == to);
			double sum = 0, sq = 0, max = 0, min = 0, flow = 0, span = 0;
			int maxTime = 0, minTime = 0, n = 0;
			for (Map.Entry<Integer, byte[]> x : seg.entrySet()) {
				double v = value(t, x.getValue()).doubleValue();
				if (n == 0 || v > max) {
					max = v;
					maxTime = x.getKey();
				}
				if (n++ == 0 || v < min) {
					min = v;
					minTime = x.getKey();
				}
				sum += v;
				sq += v * v;
			}
			// 段内各时间片的保持值: 段前最后一个样本或段内样本
			Map.Entry<Integer, byte[]> held = s.floorEntry((int) b);
			for (Map.Entry<Integer, byte[]> x = held != null ? held : s.ceilingEntry((int) b); x != null && x.getKey() < e; x = s.higherEntry(x.getKey())) {
				Integer next = s.higherKey(x.getKey());
				double d = Math.min(next == null ? e : next, e) - Math.max(x.getKey(), b);
				flow += value(t, x.getValue()).doubleValue() * d;
				span += d;
			}
			double avg = n == 0 ? 0 : sum / n, cavg = span == 0 ? avg : flow / span, variance = n == 0 ? 0 : sq / n - avg * avg;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(buf);
			o.writeInt((int) b);
			o.writeShort(n == 0 ? 0x0300 : 0); // 段内无样本: 质量坏
			if (type == 15) {
				o.writeDouble(flow);
				o.writeDouble(max);
				o.writeDouble(min);
				o.writeInt(maxTime);
				o.writeInt(minTime);
				o.writeDouble(avg);
				o.writeDouble(cavg);
				o.writeDouble(variance);
			} else {
				o.writeDouble(new double[] { flow, max, min, avg, cavg, variance }[type - 8]);
			}
			recs.add(buf.toByteArray());
		}
		return recs;
	}

	public void written(RtdbStore.Obj p, byte[] old, byte[] rec) {
		int bits = status(p.template, rec) & ALARM_BITS;
		if (bits == 0) {
			active.remove(p);
		} else if (old == null || bits != (status(p.template, old) & ALARM_BITS)) {
			Alarm a = new Alarm(time(p.template, rec), p, status(p.template, rec), value(p.template, rec));
			alarms.add(a);
			active.put(p, a);
		}
	}

	/** 报警: int 0 当前的, int 1 + 起止秒 历史的; 然后主键(0 或库 全部, 节点, 测点) */
	private void alarms(RtdbServer.Request r) throws IOException {
		boolean current = r.in.readInt() == 0;
		int from = current ? 0 : r.in.readInt(), to = current ? 0 : r.in.readInt();
		RtdbStore.Obj scope = store.find(r.readKey());
		List<Alarm> list = new ArrayList<Alarm>();
		for (Alarm a : current ? active.values() : alarms) {
			boolean in = false;
			for (RtdbStore.Obj o = a.point; o != null && !in; o = o.parent)
				in = o == scope;
			if (in && (current ? store.get(a.point.id()) == a.point : a.time >= from && a.time <= to))
				list.add(a);
		}
		DataOutputStream out = r.out;
		RtdbServer.ok(out, list.size());
		for (Alarm a : list) {
			RtdbStore.Obj p = a.point;
			int status = current ? status(p.template, p.dyn) : a.status;
			Number value = current ? value(p.template, p.dyn) : a.value;
			int tm = current ? time(p.template, p.dyn) : a.time;
			out.writeInt(tm); // 时间, 报警时间, 事件变化时间
			out.writeInt(a.time);
			out.writeInt(tm);
			out.writeInt(p.id());
			out.writeByte(p.template - 32);
			out.writeByte(0);
			switch (p.template) {
			case 33: // DX 的值在状态位0
				out.writeShort(status & ~1 | value.intValue() & 1);
				out.writeInt(0);
				break;
			case 34:
				out.writeShort(status);
				out.writeShort(value.shortValue());
				out.writeShort(0);
				break;
			case 35:
				out.writeShort(status);
				out.writeInt(value.intValue());
				break;
			default: // AX, R8 为 float
				out.writeShort(status);
				out.writeFloat(value.floatValue());
			}
		}
		RtdbServer.end(out);
	}
}
