/*
 * Security part of the real-time database stand-in (RtdbServer): the groups, users and access lists that
 * com.pellevel.net.security.SecurityImpl reads and changes, in the layouts of its top comment: 110 select,
 * 120 update, 130 insert, 140 delete on URL_OPR_ACL_GROUP and URL_OPR_ACL_USER, 110 and 120 on
 * URL_OPR_ACL_ACCESS; each item of a change gets its own error code (errorcode.xml).
 * Kept in memory: groups by raw id ("global" is 0, the others 1024 + a free bit 0..31, as OPGroup and the
 * 32-group limit of OPSecurityProtocol have them), users by name@host with their password digest and their
 * access per group id, id 0 being the global access. An access list of 120 sets the groups it names.
 * Initial state: the group "global" and the user sa@% without password, with every global privilege.
 */
package stub;

import com.pellevel.net.OPNetConst;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class RtdbSecurity implements RtdbServer.Handler {

	private static final int GROUP_BEGIN_ID = 1024, MAX_GROUPS = 32;
	private static final int TOO_MANY = 9; // 超出数量限制

	/** 用户: 口令摘要, 按组 ID 的权限(0 为全局) */
	private static class User {
		final String name, host;
		String digest = "";
		final Map<Integer, Integer> acl = new TreeMap<Integer, Integer>();

		User(String name, String host) {
			this.name = name;
			this.host = host;
		}
	}

	private final Map<Integer, String> groups = new TreeMap<Integer, String>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();

	private RtdbSecurity() {
		groups.put(0, "global");
		User sa = new User("sa", "%");
		sa.acl.put(0, 0x1FFF); // OPSecurityProtocol.getGlobalPrivileges 全部
		users.put("sa@%", sa);
	}

	public static void install(RtdbServer s) {
		RtdbSecurity sec = new RtdbSecurity();
		s.handle(OPNetConst.URL_OPR_ACL_GROUP, sec);
		s.handle(OPNetConst.URL_OPR_ACL_USER, sec);
		s.handle(OPNetConst.URL_OPR_ACL_ACCESS, sec);
	}

	public void handle(RtdbServer server, RtdbServer.Request r) throws IOException {
		DataOutputStream out = r.out;
		if (r.cmd == 110) {
			select(r.url, out);
			return;
		}
		if (r.cmd < 120 || r.cmd > 140 || r.url == OPNetConst.URL_OPR_ACL_ACCESS && r.cmd != 120) {
			RtdbServer.error(out, RtdbStore.UNSUPPORTED);
			return;
		}
		RtdbServer.ok(out, r.count);
		for (int i = 0; i < r.count; i++) {
			if (r.url == OPNetConst.URL_OPR_ACL_GROUP)
				out.writeInt(group(r.cmd, r.in.readInt(), r.readString()));
			else if (r.url == OPNetConst.URL_OPR_ACL_USER)
				out.writeInt(user(r.cmd, r.readString(), r.readString(), r.readString(), r.in.readInt()));
			else
				access(r);
		}
		RtdbServer.end(out);
	}

	private void select(int url, DataOutputStream out) throws IOException {
		if (url == OPNetConst.URL_OPR_ACL_GROUP) {
			RtdbServer.ok(out, groups.size());
			for (Map.Entry<Integer, String> g : groups.entrySet()) {
				out.writeInt(g.getKey());
				RtdbServer.writeString(out, g.getValue());
			}
		} else {
			RtdbServer.ok(out, users.size());
			for (User u : users.values()) {
				RtdbServer.writeString(out, u.name);
				RtdbServer.writeString(out, u.host);
				if (url == OPNetConst.URL_OPR_ACL_USER) {
					Integer global = u.acl.get(0);
					RtdbServer.writeString(out, u.digest);
					out.writeInt(global == null ? 0 : global);
				} else { // 整个列表, 含 global
					out.writeInt(u.acl.size());
					for (Map.Entry<Integer, Integer> a : u.acl.entrySet()) {
						RtdbServer.writeString(out, groups.get(a.getKey()));
						out.writeInt(a.getValue());
					}
				}
			}
		}
		RtdbServer.end(out);
	}

	private Integer idOf(String group) {
		for (Map.Entry<Integer, String> g : groups.entrySet())
			if (g.getValue().equals(group))
				return g.getKey();
		return null;
	}

	/** 130 新增(按名称), 120 改名(按 ID), 140 删除(按名称); 返回错误号 */
	private int group(int cmd, int id, String name) {
		Integer old = idOf(name);
		if (cmd == 130) {
			if (old != null)
				return RtdbStore.EXISTS;
			for (id = GROUP_BEGIN_ID; groups.containsKey(id); id++)
				;
			if (id >= GROUP_BEGIN_ID + MAX_GROUPS)
				return TOO_MANY;
		} else if (cmd == 120 ? !groups.containsKey(id) : old == null) {
			return RtdbStore.NOT_EXIST;
		} else if (cmd == 120 && old != null && old != id) {
			return RtdbStore.EXISTS;
		} else if (cmd == 140) {
			groups.remove(old);
			for (User u : users.values())
				u.acl.remove(old);
			return 0;
		}
		groups.put(id, name);
		return 0;
	}

	/** 130 新增, 120 修改口令摘要和全局权限, 140 删除; 返回错误号 */
	private int user(int cmd, String name, String host, String digest, int access) {
		String key = name + "@" + host;
		User u = users.get(key);
		if (cmd == 130 && u != null)
			return RtdbStore.EXISTS;
		if (cmd != 130 && u == null)
			return RtdbStore.NOT_EXIST;
		if (cmd == 140) {
			users.remove(key);
			return 0;
		}
		if (u == null)
			users.put(key, u = new User(name, host));
		u.digest = digest;
		u.acl.put(0, access);
		return 0;
	}

	/** 一个用户的权限列表: 应答 k 个错误号 */
	private void access(RtdbServer.Request r) throws IOException {
		User u = users.get(r.readString() + "@" + r.readString());
		int k = r.in.readInt();
		r.out.writeInt(k);
		for (int j = 0; j < k; j++) {
			Integer id = idOf(r.readString());
			int access = r.in.readInt();
			if (u != null && id != null)
				u.acl.put(id, access);
			r.out.writeInt(u == null || id == null ? RtdbStore.NOT_EXIST : 0);
		}
	}
}
