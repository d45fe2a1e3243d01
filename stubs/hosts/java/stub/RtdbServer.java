/*
 * Stand-in for the real-time database server that the client library com.pellevel.net talks to (TCP, port
 * 8200 by default), which cannot be had here. It speaks the plain protocol (no sign-in: it sends nothing
 * before the client's first request) in the framing of com.pellevel.net.utils.ConnectUtils, keeps one
 * database W3 in memory (RtdbStore) and also takes the UDP datagrams of com.pellevel.net.oo.im.ProtocolUDP
 * on the same port as current values.
 * Run: java -cp <test classpath> stub.RtdbServer [port]
 *
 * Served here: scheme, server time, static select/insert/update/replace/delete, current-value select and
 * write, DB list, children (static records, id/name). Any other request gets the error reply 7. Comm version
 * 0.3.2.0, or the field version set before connecting (history selects come as batch on URL_OBJECT_ARCHIVE
 * from 0.3.0.20 on, else on URL_OBJECT_HISTORY); TM is type 9, so times on the wire are int s.
 * Extensions (history/alarms, security) are separate classes of this package with a static
 * install(RtdbServer) that registers a Handler per url with handle(url, handler); add the install call at
 * the end of the constructor. Handlers run under the store's lock, read the request body through Request
 * (readKey, readString) and write a whole reply with ok/end/error/fail/writeString; the stand-in skips
 * whatever body they leave unread. Points: store.find/point(key), store.get(id or global name), Obj.template,
 * Obj.dyn (current record, Obj.value("AV")), store.record(...), and store.hooks for a WriteHook that is called
 * on each current-value write (TCP and UDP).
 */
package stub;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtdbServer {

	/** 一个 url 的请求处理: 读请求体, 写整个应答 */
	public interface Handler {
		void handle(RtdbServer server, Request r) throws IOException;
	}

	/** 请求头和读写流 */
	public static class Request {
		public final int cmd, url, flag, count;
		public final DataInputStream in;
		public final DataOutputStream out;

		Request(DataInputStream in, DataOutputStream out) throws IOException {
			cmd = in.readInt();
			url = in.readInt();
			flag = in.readInt();
			count = in.readInt();
			this.in = in;
			this.out = out;
		}

		/** 客户端的C字符串 */
		public String readString() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.readUnsignedByte()) != 0;)
				b.write(c);
			return b.toString(RtdbStore.CHARSET);
		}

		/** 主键: flag 位0 为名称, 否则 ID */
		public Object readKey() throws IOException {
			return (flag & 1) != 0 ? (Object) readString() : (Object) in.readInt();
		}
	}

	public final RtdbStore store = new RtdbStore();
	/** 通信协议版本, 连接前可改 */
	public byte[] version = { 0, 3, 2, 0 };
	private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	private final ServerSocket server;
	private final DatagramSocket udp;
	private final int started = RtdbStore.now();
	private Thread acceptor;

	public RtdbServer(int port) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(port, 50, local);
		udp = new DatagramSocket(new InetSocketAddress(local, server.getLocalPort()));
		RtdbSecurity.install(this);
		RtdbHistory.install(this);
	}

	public static void main(String[] args) throws Exception {
		RtdbServer s = new RtdbServer(args.length > 0 ? Integer.parseInt(args[0]) : 8200).start();
		System.out.println("RTDB stand-in on 127.0.0.1:" + s.getPort());
		s.acceptor.join();
	}

	public void handle(int url, Handler handler) {
		handlers.put(url, handler);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public RtdbServer start() {
		acceptor = daemon(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		daemon(new Runnable() {
			public void run() {
				receive();
			}
		});
		return this;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "rtdb");
		t.setDaemon(true);
		t.start();
		return t;
	}

	public void close() throws IOException {
		server.close();
		udp.close();
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (in.readInt() == OPNetConst.CONNECT_START) {
				Request r = new Request(in, out);
				synchronized (store) {
					dispatch(r);
				}
				// 读到包尾; 处理没读的请求体在此跳过
				for (int w = in.readInt(); w != OPNetConst.CONNECT_END || in.available() > 0;)
					w = w << 8 | in.readUnsignedByte();
				out.flush();
			}
		} catch (IOException e) {
			// 客户端断开
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void dispatch(Request r) throws IOException {
		DataOutputStream out = r.out;
		switch (r.cmd * 256 + (r.url >>> 24)) { // cmd 和 url 高字节
		case 110 * 256 + (OPNetConst.URL_DB_CONFIG >>> 24):
			ok(out);
			out.write(version);
			out.write(new byte[] { 0, 1, 0, 0 }); // 库结构 0.1.0.0
			out.writeUTF(RtdbStore.CHARSET);
			out.writeInt(started);
			out.writeInt(store.statics.size());
			for (int t : store.statics.keySet()) {
				out.writeInt(t);
				writeString(out, store.names.get(t));
				OPSchemeNodeTemplate st = store.statics.get(t), dyn = store.dynamics.get(t);
				OPSchemeField ex = store.exs.get(t);
				out.writeInt(st.getFieldMap().size() + dyn.getFieldMap().size() + (ex == null ? 0 : 1));
				for (OPSchemeField f : st.getFieldMap().values())
					writeField(out, f);
				if (ex != null)
					writeField(out, ex);
				for (OPSchemeField f : dyn.getFieldMap().values())
					writeField(out, f);
			}
			end(out);
			break;
		case 110 * 256 + (OPNetConst.URL_POINT_DYNAMIC >>> 24): // 服务器时间
			ok(out);
			out.writeInt(RtdbStore.now());
			out.writeInt(0);
			end(out);
			break;
		case 110 * 256 + (OPNetConst.URL_OBJECT_STATIC_INFO >>> 24):
			ok(out, r.count);
			for (int i = 0; i < r.count; i++)
				writeStatic(out, store.find(r.readKey()), RtdbStore.NOT_EXIST);
			end(out);
			break;
		case 130 * 256 + (OPNetConst.URL_OBJECT_STATIC_INFO >>> 24):
		case 120 * 256 + (OPNetConst.URL_OBJECT_STATIC_INFO >>> 24):
		case 150 * 256 + (OPNetConst.URL_OBJECT_STATIC_INFO >>> 24):
			ok(out, r.count);
			for (int i = 0; i < r.count; i++) {
				int t = r.in.readByte();
				OPSchemeNodeTemplate st = store.statics.get(t);
				if (st == null)
					throw new IOException("template " + t);
				RtdbStore.Obj o = store.create(t, new byte[st.getTotalLength()]);
				r.in.readFully(o.rec);
				if (store.exs.containsKey(t))
					o.ex = r.readString();
				try {
					writeStatic(out, r.cmd == 130 ? store.insert(o) : store.update(o, r.cmd == 150), 0);
				} catch (RtdbStore.Failure e) {
					fail(out, e.code);
				}
			}
			end(out);
			break;
		case 140 * 256 + (OPNetConst.URL_OBJECT_STATIC_INFO >>> 24):
			ok(out, r.count);
			for (int i = 0; i < r.count; i++) {
				RtdbStore.Obj o = store.find(r.readKey());
				try {
					if (o == null)
						throw new RtdbStore.Failure(RtdbStore.NOT_EXIST);
					store.delete(o);
					out.writeByte(0);
				} catch (RtdbStore.Failure e) {
					fail(out, e.code);
				}
			}
			end(out);
			break;
		case 110 * 256 + (OPNetConst.URL_OBJECT_DYNAMIC >>> 24):
			ok(out, r.count);
			for (int i = 0; i < r.count; i++) {
				RtdbStore.Obj p = store.point(r.readKey());
				if (p == null) {
					fail(out, RtdbStore.NOT_EXIST);
				} else {
					out.writeByte(p.template);
					out.write(p.dyn);
				}
			}
			end(out);
			break;
		case 150 * 256 + (OPNetConst.URL_OBJECT_DYNAMIC >>> 24):
			int t = r.in.readByte();
			if (t != 15) { // 单个: 模板, 主键, 记录
				int ret = write(r.readKey(), t, r);
				ok(out, 1);
				out.writeInt(ret);
			} else { // 批量: n × (主键, 类型 0..4, 记录)
				int[] rets = new int[r.count];
				for (int i = 0; i < r.count; i++) {
					Object key = r.readKey();
					rets[i] = write(key, 32 + r.in.readByte(), r);
				}
				ok(out, r.count);
				for (int ret : rets)
					out.writeInt(ret);
			}
			end(out);
			break;
		case 110 * 256 + (OPNetConst.URL_ROOT_CHILD >>> 24): // 库列表
			r.in.readInt();
			ok(out, 1);
			out.writeInt(store.db.id());
			writeString(out, store.db.name());
			writeString(out, (String) store.db.get("ED"));
			end(out);
			break;
		case 110 * 256 + (OPNetConst.URL_CHILDPOINT_STATIC_INFO >>> 24):
		case 110 * 256 + (OPNetConst.URL_CHILD_ID >>> 24):
			RtdbStore.Obj parent = store.find(r.readKey());
			List<RtdbStore.Obj> children = parent == null ? new ArrayList<RtdbStore.Obj>() : parent.children; // 不存在的: 0 个
			ok(out, children.size());
			for (RtdbStore.Obj c : children) {
				if (r.url == OPNetConst.URL_CHILD_ID) {
					out.writeInt(c.id());
					writeString(out, c.name());
				} else {
					writeStatic(out, c, 0);
				}
			}
			end(out);
			break;
		default:
			Handler h = handlers.get(r.url);
			if (h != null)
				h.handle(this, r);
			else
				error(out, RtdbStore.UNSUPPORTED);
		}
	}

	/** 写当前值, 返回 0 或错误号 */
	private int write(Object key, int t, Request r) throws IOException {
		OPSchemeNodeTemplate dyn = store.dynamics.get(t);
		if (dyn == null || dyn.get("TM") == null)
			throw new IOException("template " + t);
		byte[] rec = new byte[dyn.getTotalLength()];
		r.in.readFully(rec);
		RtdbStore.Obj p = store.point(key);
		if (p == null)
			return RtdbStore.NOT_EXIST;
		if (p.template != t)
			return RtdbStore.BAD_TYPE;
		store.write(p, rec);
		return 0;
	}

	/** ProtocolUDP 的数据报: 14 字节头, 每条 id, 类型, [时间], 状态, 值(DX 为状态位0) */
	private void receive() {
		byte[] buf = new byte[65536];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(packet);
			} catch (IOException e) {
				continue;
			}
			ByteBuffer b = ByteBuffer.wrap(buf, 0, packet.getLength());
			int flag = b.get(7), count = b.getShort(8), head = b.getInt(10);
			b.position(14);
			synchronized (store) {
				for (int i = 0; i < count && b.remaining() > 0; i++) {
					int id = (flag & 1) != 0 ? b.getInt() : b.getShort() & 0xFFFF;
					int type = b.get();
					int tm = (flag & 4) != 0 ? b.getInt() : head;
					short as = b.getShort();
					Object av = type == 0 ? (Object) b.getFloat() : type == 1 ? (Object) (as & 1) : type == 2 ? (Object) b.getShort()
							: type == 3 ? (Object) b.getInt() : (Object) b.getDouble();
					RtdbStore.Obj p = store.get(id);
					if (p != null && p.template == 32 + type)
						store.write(p, store.record(p.template, (flag & 2) != 0 ? RtdbStore.now() : tm, as, av));
				}
			}
		}
	}

	public static void ok(DataOutputStream out) throws IOException {
		out.writeInt(OPNetConst.CONNECT_START);
		out.writeInt(0);
	}

	public static void ok(DataOutputStream out, int count) throws IOException {
		ok(out);
		out.writeInt(count);
	}

	public static void end(DataOutputStream out) throws IOException {
		out.writeInt(OPNetConst.CONNECT_END);
	}

	/** 整个请求出错 */
	public static void error(DataOutputStream out, int code) throws IOException {
		out.writeInt(OPNetConst.CONNECT_START);
		out.writeInt(OPNetConst.RESPONSE_FLAG_ERROR);
		out.writeInt(code);
		end(out);
	}

	/** 批量中的一项出错 */
	public static void fail(DataOutputStream out, int code) throws IOException {
		out.writeByte(-1);
		out.writeInt(code);
	}

	/** 服务器字符串: 无符号 short 长度, 字节 */
	public static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(RtdbStore.CHARSET);
		out.writeShort(b.length);
		out.write(b);
	}

	/** 模板, 静态记录[, EX]; 对象不存在时写 code */
	public void writeStatic(DataOutputStream out, RtdbStore.Obj o, int code) throws IOException {
		if (o == null) {
			fail(out, code);
			return;
		}
		out.writeByte(o.template);
		out.write(o.rec);
		if (store.exs.containsKey(o.template))
			writeString(out, o.ex);
	}

	private static void writeField(DataOutputStream out, OPSchemeField f) throws IOException {
		writeString(out, f.getName());
		writeString(out, f.getDesc());
		out.writeInt(f.getStyle());
		out.writeInt(f.getValueType());
		out.writeInt(f.getOffset());
		out.writeInt(f.getLength());
		out.writeBoolean(f.isUnique());
		out.writeBoolean(f.isAccess());
		out.writeByte(f.getLevel());
		writeString(out, f.getDefaultValue());
		writeString(out, f.getValueRange());
	}
}
