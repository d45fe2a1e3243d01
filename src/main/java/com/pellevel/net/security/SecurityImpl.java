package com.pellevel.net.security;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.utils.ConnectUtils;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.ReaderUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/*
 * Security requests, framed by ConnectUtils (flag 1). Request strings are CString, reply strings
 * ReaderUtils.readUTF, both in CHARSET; digest = "*" + HEX(SHA1(SHA1(pw))) or "".
 * GROUP  (URL_OPR_ACL_GROUP)  110 count 0 -> count n: n x (int rawId, str name)
 *                             120/130/140 count n: n x (int rawId, str name) -> count n: n x int err
 *                             (130 sends rawId 0, 120 sends the new name)
 * USER   (URL_OPR_ACL_USER)   110 count 0 -> count n: n x (str name, str host, str digest, int globalAccess)
 *                             120/130/140 count n: n x (str name, str host, str digest, int globalAccess)
 *                             -> count n: n x int err
 * ACCESS (URL_OPR_ACL_ACCESS) 110 count 0 -> count n: n x (str name, str host, int k, k x (str group, int access))
 *                             120 count n: the same n x (...) -> count n: n x (int k, k x int err)
 *                             (the list is the user's whole access list, "global" included)
 * Replies hold their records in request order; err 0 = ok.
 */
class SecurityImpl
{
	// the connection's scheme is not at hand here: the house default charset
	private static final String CHARSET = "GB2312";

	private DataInputStream in;
	private DataOutputStream out;

	SecurityImpl(DataInputStream in, DataOutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	void processGroup(int cmd, Vector v) throws IOException
	{
		// Select sends a count of 0 and no records; every other command sends one record per
		// element of v.
		ConnectUtils.beginRequest(out, cmd, OPNetConst.URL_OPR_ACL_GROUP, OPNetConst.REQUEST_FLAG_NAME, cmd == OPNetConst.REQUEST_CMD_SELECT ? 0 : v.size());
		if (cmd != OPNetConst.REQUEST_CMD_SELECT) {
			for (Iterator it = v.iterator(); it.hasNext();) {
				OPGroup g = (OPGroup)it.next();
				out.writeInt(g.getRawId());
				OPProtocolUtils.writeCString(out, g.getName(), CHARSET);
			}
		}
		ConnectUtils.endRequest(out);

		// Select appends the returned records to v after what it already holds. The other commands
		// set the i-th reply on the i-th element of v, so the reply count must not exceed
		// v.size().
		int count = ConnectUtils.beginResponse(in);
		for (int i = 0; i < count; i++) {
			if (cmd == OPNetConst.REQUEST_CMD_SELECT) {
				int id = in.readInt();
				v.add(OPSecurityProtocol.newGroup(id, ReaderUtils.readUTF(in, CHARSET)));
			} else {
				((OPGroup)v.get(i)).setError(in.readInt());
			}
		}
		ConnectUtils.endResponse(in);
	}

	void processUser(int cmd, Vector v) throws IOException
	{
		ConnectUtils.beginRequest(out, cmd, OPNetConst.URL_OPR_ACL_USER, OPNetConst.REQUEST_FLAG_NAME, cmd == OPNetConst.REQUEST_CMD_SELECT ? 0 : v.size());
		if (cmd != OPNetConst.REQUEST_CMD_SELECT) {
			for (Iterator it = v.iterator(); it.hasNext();) {
				OPUser u = (OPUser)it.next();
				OPProtocolUtils.writeCString(out, u.getName(), CHARSET);
				OPProtocolUtils.writeCString(out, u.getHost(), CHARSET);
				OPProtocolUtils.writeCString(out, u.getPasswordDigest(), CHARSET);
				out.writeInt(u.getGlobalAccess());
			}
		}
		ConnectUtils.endRequest(out);

		int count = ConnectUtils.beginResponse(in);
		for (int i = 0; i < count; i++) {
			if (cmd == OPNetConst.REQUEST_CMD_SELECT) {
				String name = ReaderUtils.readUTF(in, CHARSET);
				String host = ReaderUtils.readUTF(in, CHARSET);
				String digest = ReaderUtils.readUTF(in, CHARSET);
				int access = in.readInt();
				// Only a digest starting with "*" carries a password: the hex after the star
				// becomes bytes. An empty digest leaves the password null.
				byte[] p = digest.startsWith("*") ? OPSecurityProtocol.hex2octet(digest.substring(1).getBytes()) : null;
				// Name and host are joined into one "name@host" string.
				v.add(OPSecurityProtocol.newUser(name + "@" + host, p, access));
			} else {
				((OPUser)v.get(i)).setError(in.readInt());
			}
		}
		ConnectUtils.endResponse(in);
	}

	void processACL(int cmd, Vector v) throws IOException
	{
		ConnectUtils.beginRequest(out, cmd, OPNetConst.URL_OPR_ACL_ACCESS, OPNetConst.REQUEST_FLAG_NAME, cmd == OPNetConst.REQUEST_CMD_SELECT ? 0 : v.size());
		if (cmd != OPNetConst.REQUEST_CMD_SELECT) {
			for (Iterator it = v.iterator(); it.hasNext();) {
				User u = (User)it.next();
				OPProtocolUtils.writeCString(out, u.getName(), CHARSET);
				OPProtocolUtils.writeCString(out, u.getHost(), CHARSET);
				Map acl = u.getAccessList();
				// This count must equal the number of entries written below, since the reply holds
				// one error per entry.
				out.writeInt(acl.size());
				for (Iterator iter = acl.entrySet().iterator(); iter.hasNext();) {
					Map.Entry e = (Map.Entry)iter.next();
					OPProtocolUtils.writeCString(out, (String)e.getKey(), CHARSET);
					out.writeInt(((Integer)e.getValue()).intValue());
				}
			}
		}
		ConnectUtils.endRequest(out);

		int count = ConnectUtils.beginResponse(in);
		for (int i = 0; i < count; i++) {
			if (cmd == OPNetConst.REQUEST_CMD_SELECT) {
				String name = ReaderUtils.readUTF(in, CHARSET);
				String host = ReaderUtils.readUTF(in, CHARSET);
				// Built with no password and access 0; the access list is filled from the reply
				// below.
				User u = OPSecurityProtocol.newUser(name + "@" + host, null, 0);
				int k = in.readInt();
				for (int j = 0; j < k; j++) {
					String group = ReaderUtils.readUTF(in, CHARSET);
					int access = in.readInt();
					// A group rejected by setAccess is logged and skipped. Its access int is
					// already read, so the stream stays aligned for the next record.
					try {
						u.setAccess(group, access);
					} catch (UsersException e) {
						OPLogger.error(e);
					}
				}
				v.add(u);
			} else {
				Vector el = ((OPUser)v.get(i)).getErrorList();
				// The error list is replaced, not added to.
				el.clear();
				int k = in.readInt();
				for (int j = 0; j < k; j++) {
					el.add(new Integer(in.readInt()));
				}
			}
		}
		ConnectUtils.endResponse(in);
	}
}
