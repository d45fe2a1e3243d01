/*
 * In-memory store of the real-time database stand-in (see RtdbServer): the scheme (templates 16 node,
 * 17 system node, 32..36 AX/DX/I2/I4/R8 points), the object tree W3 -> nodes -> points with their static
 * records and the points' current-value records. Callers hold the store's lock (RtdbServer does so for
 * every request and every UDP datagram).
 */
package stub;

import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtdbStore {

	public static final String CHARSET = "GB2312";

	// errorcode.xml
	public static final int NOT_EXIST = 1;
	public static final int EXISTS = 2;
	public static final int BAD_PARAM = 3;
	public static final int BAD_NAME = 4;
	public static final int BAD_TYPE = 5;
	public static final int UNSUPPORTED = 7;

	// 节点静态字段: 名称, 描述, 类型, 长度[, 默认值, 取值范围]; 偏移按顺序累加
	private static final String[][] NODE = { { "ID", "标识", "3", "4" }, { "ND", "父节点", "3", "4" }, { "LC", "报警配置", "1", "1" },
			{ "PN", "名称", "5", "32" }, { "ED", "描述", "5", "60" } };

	// 测点静态字段, 32..36 共用; RT 在偏移 9
	private static final String[][] POINT = { { "ID", "标识", "3", "4" }, { "ND", "父节点", "3", "4" },
			{ "PT", "数据源", "1", "1", "0", "0=采集,1=计算" }, { "RT", "类型", "1", "1", "", "0=AX,1=DX,2=I2,3=I4,4=R8" },
			{ "KZ", "压缩方式", "1", "1", "1", "0=不压缩,1=死区,2=旋转门" }, { "AR", "归档", "1", "1", "1", "0=否,1=是" },
			{ "LC", "报警配置", "1", "1" }, { "AP", "报警优先级", "1", "1" }, { "KT", "计算方式", "1", "1" }, { "BP", "位号", "1", "1" },
			{ "DT", "数据类型", "1", "1" }, { "FM", "小数位", "1", "1", "2" }, { "FQ", "扫描周期", "2", "2", "1" }, { "FL", "标志", "2", "2" },
			{ "CP", "站号", "2", "2" }, { "HW", "硬件地址", "3", "4" }, { "CT", "创建时间", "9", "4" }, { "TV", "量程上限", "4", "4", "100" },
			{ "BV", "量程下限", "4", "4", "0" }, { "LL", "低限", "4", "4" }, { "HL", "高限", "4", "4" }, { "ZL", "低低限", "4", "4" },
			{ "ZH", "高高限", "4", "4" }, { "DB", "死区", "4", "4" }, { "IV", "初值", "4", "4" }, { "SG", "安全组", "10", "8" },
			{ "PN", "名称", "5", "32" }, { "AN", "别名", "5", "32" }, { "ED", "描述", "5", "60" }, { "EU", "单位", "5", "12" },
			{ "KR", "关键字", "5", "24" }, { "ST", "置位说明", "5", "12" }, { "RS", "复位说明", "5", "12" } };

	// 当前值记录的 AV: AX float, DX byte, I2 short, I4 int, R8 double(类型4长度8)
	private static final String[][] AV = { { "4", "4" }, { "1", "1" }, { "2", "2" }, { "3", "4" }, { "4", "8" } };

	/** 当前值写入后调用(报警等) */
	public interface WriteHook {
		void written(Obj point, byte[] old, byte[] rec);
	}

	public final Map<Integer, String> names = new TreeMap<Integer, String>();
	public final Map<Integer, OPSchemeNodeTemplate> statics = new TreeMap<Integer, OPSchemeNodeTemplate>();
	public final Map<Integer, OPSchemeNodeTemplate> dynamics = new TreeMap<Integer, OPSchemeNodeTemplate>();
	public final Map<Integer, OPSchemeField> exs = new TreeMap<Integer, OPSchemeField>();
	public final List<WriteHook> hooks = new CopyOnWriteArrayList<WriteHook>();

	private final Map<Integer, Obj> objs = new TreeMap<Integer, Obj>();
	private int nextNode = 1, nextPoint = 1025;

	/** 库 W3, id 0 */
	public final Obj db;

	/** 库, 节点或测点 */
	public class Obj {
		public final int template;
		public final byte[] rec;
		public String ex = "";
		public byte[] dyn;
		public Obj parent;
		public final List<Obj> children = new ArrayList<Obj>();

		Obj(int template, byte[] rec) {
			this.template = template;
			this.rec = rec;
		}

		public Object get(String name) {
			OPSchemeField f = statics.get(template).get(name);
			return f == null ? null : OPObjectUtils.getValue(f, rec, CHARSET);
		}

		public void put(String name, Object value) {
			OPSchemeField f = statics.get(template).get(name);
			if (f != null)
				OPObjectUtils.putValue(f, rec, value, CHARSET);
		}

		/** 当前值字段 TM, AS, AV */
		public Object value(String name) {
			return OPObjectUtils.getValue(dynamics.get(template).get(name), dyn, CHARSET);
		}

		public int id() {
			return (Integer) get("ID");
		}

		public String name() {
			return (String) get("PN");
		}

		public String globalName() {
			return parent == null ? name() : parent.globalName() + "." + name();
		}

		public boolean isPoint() {
			return template >= 32;
		}

		public Obj child(String name) {
			for (Obj c : children)
				if (c.name().equalsIgnoreCase(name))
					return c;
			return null;
		}
	}

	public static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		public final int code;

		public Failure(int code) {
			super("error " + code);
			this.code = code;
		}
	}

	public RtdbStore() {
		template(16, "NODE", NODE, null);
		template(17, "SYS", NODE, null);
		for (int i = 0; i < AV.length; i++)
			template(32 + i, new String[] { "AX", "DX", "I2", "I4", "R8" }[i], POINT, AV[i]);
		db = new Obj(16, new byte[statics.get(16).getTotalLength()]);
		db.put("PN", "W3");
		db.put("ED", "实时数据库");
		objs.put(0, db);
		Obj sys = new Obj(17, new byte[db.rec.length]);
		sys.put("PN", "SYS");
		try {
			insert(sys);
		} catch (Failure e) {
			throw new IllegalStateException(e);
		}
	}

	private void template(int id, String name, String[][] fields, String[] av) {
		names.put(id, name);
		statics.put(id, build(id, name, fields, 1));
		String[][] dyn = av == null ? new String[0][] : new String[][] { { "TM", "时间", "9", "4" }, { "AS", "状态", "2", "2" }, { "AV", "值", av[0], av[1] } };
		dynamics.put(id, build(id, name, dyn, 2));
		if (av != null)
			exs.put(id, new OPSchemeField("EX", "计算表达式", 1, 5, statics.get(id).getTotalLength(), 1024, false, true, (byte) 0, "", ""));
	}

	private static OPSchemeNodeTemplate build(int id, String name, String[][] fields, int style) {
		OPSchemeNodeTemplate t = new OPSchemeNodeTemplate(id, name);
		int off = 0;
		for (String[] f : fields) {
			int len = Integer.parseInt(f[3]);
			t.put(f[0], new OPSchemeField(f[0], f[1], style, Integer.parseInt(f[2]), off, len, "ID".equals(f[0]), true, (byte) 0,
					f.length > 4 ? f[4] : "", f.length > 5 ? f[5] : ""));
			off += len;
		}
		t.setTotalLength(off);
		return t;
	}

	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public Obj get(int id) {
		return objs.get(id);
	}

	/** 全局名 W3, W3.NODE, W3.NODE.POINT, 不分大小写 */
	public Obj get(String globalName) {
		String[] names = globalName.split("\\.");
		Obj o = names[0].equalsIgnoreCase(db.name()) ? db : null;
		for (int i = 1; i < names.length && o != null; i++)
			o = o.child(names[i]);
		return o;
	}

	/** 按名称(String)或 ID(Integer) */
	public Obj find(Object key) {
		return key instanceof Integer ? get((Integer) key) : get((String) key);
	}

	public Obj point(Object key) {
		Obj o = find(key);
		return o != null && o.isPoint() ? o : null;
	}

	/** 新记录(请求中的 t 与字节) */
	public Obj create(int t, byte[] rec) {
		return new Obj(t, rec);
	}

	/** 插入: 服务器给 ID; 节点挂在库下, 测点挂在节点下 */
	public Obj insert(Obj o) throws Failure {
		check(o.name());
		Obj parent = get((Integer) o.get("ND"));
		if (parent == null)
			throw new Failure(NOT_EXIST);
		if (o.isPoint() ? parent == db || parent.isPoint() : parent != db)
			throw new Failure(BAD_PARAM);
		if (parent.child(o.name()) != null)
			throw new Failure(EXISTS);
		o.put("ID", o.isPoint() ? nextPoint++ : nextNode++);
		if (o.isPoint()) {
			o.put("RT", o.template - 32);
			o.put("CT", now());
			o.dyn = new byte[dynamics.get(o.template).getTotalLength()];
		}
		o.parent = parent;
		parent.children.add(o);
		objs.put(o.id(), o);
		return o;
	}

	/** 按 ID(非0)或父节点+名称找到原对象, 改写除 ID, ND, CT 外的字段; upsert 时找不到就插入 */
	public Obj update(Obj n, boolean upsert) throws Failure {
		int id = (Integer) n.get("ID");
		Obj o = id == 0 ? null : get(id);
		if (o == null) {
			Obj parent = get((Integer) n.get("ND"));
			o = parent == null ? null : parent.child(n.name());
		}
		if (o == null && upsert)
			return insert(n);
		if (o == null || o == db)
			throw new Failure(NOT_EXIST);
		if (o.template != n.template)
			throw new Failure(BAD_TYPE);
		check(n.name());
		Obj same = o.parent.child(n.name());
		if (same != null && same != o)
			throw new Failure(EXISTS);
		n.put("ID", o.id());
		n.put("ND", o.parent.id());
		n.put("CT", o.get("CT"));
		n.put("RT", o.get("RT"));
		System.arraycopy(n.rec, 0, o.rec, 0, o.rec.length);
		o.ex = n.ex;
		return o;
	}

	private static void check(String name) throws Failure {
		if (name.length() == 0 || name.indexOf('.') >= 0)
			throw new Failure(BAD_NAME);
	}

	/** 删除对象及其下级 */
	public void delete(Obj o) throws Failure {
		if (o == db)
			throw new Failure(BAD_PARAM);
		o.parent.children.remove(o);
		drop(o);
	}

	private void drop(Obj o) {
		objs.remove(o.id());
		for (Obj c : o.children)
			drop(c);
	}

	/** 当前值记录: TM 秒, AS 状态, AV 值 */
	public byte[] record(int t, int tm, int as, Object av) {
		OPSchemeNodeTemplate d = dynamics.get(t);
		byte[] rec = new byte[d.getTotalLength()];
		OPObjectUtils.putValue(d.get("TM"), rec, tm, CHARSET);
		OPObjectUtils.putValue(d.get("AS"), rec, as, CHARSET);
		OPObjectUtils.putValue(d.get("AV"), rec, av, CHARSET);
		return rec;
	}

	/** 写当前值, TM 为 0 时取服务器时间, 然后调用钩子 */
	public void write(Obj p, byte[] rec) {
		OPSchemeField tm = dynamics.get(p.template).get("TM");
		if ((Integer) OPObjectUtils.getValue(tm, rec, CHARSET) == 0)
			OPObjectUtils.putValue(tm, rec, now(), CHARSET);
		byte[] old = p.dyn;
		p.dyn = rec;
		for (WriteHook h : hooks)
			h.written(p, old, rec);
	}
}
