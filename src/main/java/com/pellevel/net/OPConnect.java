/*
 * Wraps one TCP connection to a point database server as a blocking client for static point info,
 * live values, history, statistics, nodes and alarms. The constructor connects, checks whether the
 * server expects an ACL login and logs in if so. It then builds a V3Protocol and an
 * OPSecurityProtocol over the same data stream pair and loads the database metadata. Most public
 * methods check their arguments, log and return null or -1 on bad input, then forward to the
 * protocol while holding this object's monitor. The ACL check result is cached per host and port
 * in a static map shared by all instances.
 */
package com.pellevel.net;

import com.pellevel.net.common.DData;
import com.pellevel.net.common.OPInputStream;
import com.pellevel.net.common.OPOutputStream;
import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.exception.business.NetIllegalArgumentException;
import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.security.OPSecurityProtocol;
import com.pellevel.net.utils.UUtils;
import com.pellevel.net.utils.ValidateUtils;
import com.pellevel.security.AuthorityProxy;
import com.pellevel.security.AuthorizedInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OPConnect implements IOPConnect {

	private static final Map<String, OPDataBaseMetaData> urlMetaDataMap = new HashMap<String, OPDataBaseMetaData>();
	/**
	 * Caches, per host-plus-port key, whether the server expected an ACL login. The map is static
	 * and concurrent, so later connections to the same server skip the 100 ms check in initACL.
	 */
	private static final Map<String, Boolean> urlACLMap = new ConcurrentHashMap<String, Boolean>();

	private String host;
	private int port;
	private int timeout;
	private String user;
	private String password;
	/**
	 * Set by initACL. When true, the streams are wrapped in OPOutputStream/OPInputStream and a
	 * login runs before any protocol traffic.
	 */
	private boolean hasACL = false;
	/**
	 * Cache key for urlACLMap, with host and port joined as text. For example, host "db1" and port
	 * 8200 give "db18200".
	 */
	private String key;

	private Socket socket;
	private DataOutputStream out;
	private DataInputStream in;
	private OPDataBaseMetaData metaData;

	// 与 synchronized 方法同一把锁: 所有请求共用一对流
	private Object lock = this;

	/**
	 * Starts true, so the connection reads as busy until the constructor finishes. Requests set it
	 * around their protocol call. It is only a flag for callers and does not block anything
	 * itself.
	 */
	protected boolean isBusy = true;

	private IOPProtocol opProtocol;

	private OPSecurityProtocol opSecurityProtocol;

	private String hostAddress;

	/**
	 * Uses a read timeout of 60 * 1000 = 60000 ms.
	 */
	public OPConnect(String host, int port, String user, String password) throws IOException, UsersException {
		this(host, port, 60 * 1000, user, password);
	}

	/**
	 * Only stored here and returned by getClientAddress.
	 */
	public void setClientAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public String getClientAddress() {
		return this.hostAddress;
	}

	public OPConnect(String host, int port, int timeout, String user, String password) throws IOException, UsersException {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.user = user;
		this.password = password;
		this.key = host + port;
		// Setup runs under the request monitor with isBusy raised, so no request can use the
		// streams before the protocol objects exist.
		synchronized (lock) {
			isBusy = true;
			connect();
			if (!socket.isClosed()) {
				// The ACL result is cached only after a connection succeeds. If login or I/O
				// fails, connect throws before reaching this line.
				urlACLMap.put(key, hasACL);
				// The protocol and security objects share the same in/out pair, so all traffic
				// through either one must go through this object's monitor.
				opProtocol = new V3Protocol(in, out);
				// Metadata is loaded once here and reused by every create* factory without further
				// network calls.
				opProtocol.loadDataBaseMetaData();
				metaData = opProtocol.getDataBaseMetaData();
				opSecurityProtocol = new OPSecurityProtocol(in, out);
			}
			isBusy = false;
		}
	}

	/**
	 * Exposes the protocol built in the constructor. Calls made on it directly do not take this
	 * object's lock.
	 */
	public IOPProtocol getOpProtocol() {
		return opProtocol;
	}

	private void connect() throws IOException, UsersException {
		SocketChannel sc = null;
		try {
			// Opens a blocking channel. initACL needs the channel itself to check for incoming
			// data with a selector.
			sc = SocketChannel.open(new InetSocketAddress(host, port));
			initACL(sc);
			socket = sc.socket();
			// A read that waits longer than timeout ms throws SocketTimeoutException instead of
			// blocking indefinitely.
			socket.setSoTimeout(timeout);
			// Linger on with zero seconds makes close reset the connection at once and discard
			// unsent data, rather than shutting down gracefully.
			socket.setSoLinger(true, 0);
			if (hasACL) {
				out = new DataOutputStream(new OPOutputStream(new BufferedOutputStream(socket.getOutputStream())));
				in = new DataInputStream(new OPInputStream(new BufferedInputStream(socket.getInputStream())));
				AuthorizedInfo info = new AuthorizedInfo();
				info.setUser(user);
				info.setPassword(password);
				// A negative result means the server refused the credentials.
				int rv = AuthorityProxy.login(in, out, info);
				if (rv < 0) {
					in.close();
					out.close();
					socket.close();
					sc.close();
					// UsersException is not an IOException, so it leaves connect directly and
					// skips the catch below. That is why the resources are closed just above.
					throw new UsersException("User:" + user + " can't connect the host.");
				}
			} else {
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			}
		} catch(IOException e) {
			// On any I/O failure, each resource opened so far is closed, then the original
			// exception is rethrown to the constructor.
			OPLogger.error(e);
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (socket != null) {
					socket.close();
				}
				if (sc != null) {
					sc.close();
				}
			} catch(IOException ex) {
				OPLogger.error(e);
			}
			throw e;
		}
	}

	public String getUser() {
		return this.user;
	}

	/**
	 * Closing the socket also closes both of its streams, so the protocol objects cannot be used
	 * afterwards. Taking the lock makes close wait for any request in progress.
	 */
	public void close() throws IOException {
		synchronized (lock) {
			isBusy = true;
			socket.close();
			isBusy = false;
		}
	}

	/**
	 * Decides hasACL for this connection. It uses the cached answer for key if there is one;
	 * otherwise it checks the server once.
	 */
	private void initACL(SocketChannel sc) throws IOException {
		Boolean value = urlACLMap.get(key);
		if (value == null) {
			// A server that sends data right after connecting expects ACL login
			sc.configureBlocking(false);
			Selector sel = Selector.open();
			sc.register(sel, SelectionKey.OP_READ);
			// Waits at most 100 ms. A positive count means the server sent bytes before being
			// asked, so ACL is assumed. A server that sends nothing in that time is treated as
			// non-ACL.
			int rv = sel.select(100);
			hasACL = rv > 0;
			// The selector is closed before switching back to blocking mode, because a channel
			// still registered with a selector cannot be made blocking. The socket streams, in
			// turn, need blocking mode.
			sel.close();
			sc.configureBlocking(true);
		} else {
			hasACL = value;
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Returns the raw stream shared with every request. Code that reads or writes the streams
	 * directly should hold this object's monitor too.
	 */
	public DataOutputStream getOutStream() {
		return out;
	}

	public DataInputStream getInStream() {
		return in;
	}

	/**
	 * Reads the flag without locking, so it is only a hint of whether a request was in flight.
	 */
	public boolean isBusy() {
		return isBusy;
	}

	/**
	 * Makes one round trip under the lock. getDDatas uses the result to stamp timed-out values.
	 */
	public long getServerTime() throws IOException {
		synchronized (lock) {
			isBusy = true;
			long time = opProtocol.getServerTime();
			isBusy = false;
			return time;
		}
	}

	public OPDataBaseMetaData getDataBaseMetaData() {
		return metaData;
	}

	/**
	 * Null or empty names are logged and return null without contacting the server.
	 */
	public Map<String, OPStaticInfo> getPointStaticInfos(String[] pointNames) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			Map<String, OPStaticInfo> map = opProtocol.getPointStaticInfos(pointNames);
			isBusy = false;
			return map;
		}
	}

	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] pointIDs) throws IOException {
		if (pointIDs == null || pointIDs.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointIDs", "pointIDs is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			Map<Integer, OPStaticInfo> map = opProtocol.getPointStaticInfos(pointIDs);
			isBusy = false;
			return map;
		}
	}

	public OPStaticInfo getPointStaticInfo(int id) throws IOException {
		// Sends the id as a one-element request. map.get(id) autoboxes the id, which matches the
		// map's Integer keys.
		Map<Integer, OPStaticInfo> map = getPointStaticInfos(new int[] { id });
		if (map == null || map.size() == 0) {
			return null;
		}
		return map.get(id);
	}

	public OPStaticInfo getPointStaticInfo(String pointName) throws IOException {
		if (UUtils.isEmpty(pointName)) {
			OPLogger.error(new NetIllegalArgumentException("pointName", "pointName is null."));
			return null;
		}
		Map<String, OPStaticInfo> map = getPointStaticInfos(new String[] { pointName });
		if (map == null || map.size() == 0) {
			return null;
		}
		return map.get(pointName);
	}

	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] infos) throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo", "OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.updatePointStaticInfos(infos);
			isBusy = false;
			return rets;
		}
	}

	public OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] infos) throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo", "OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.modifyPointStaticInfos(infos);
			isBusy = false;
			return rets;
		}
	}

	/**
	 * Sends one element through the batch modify call and unwraps the first result. A null or
	 * empty reply gives null.
	 */
	public OPStaticInfo modifyPointStaticInfo(OPStaticInfo info) throws IOException {
		if (info == null) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo", "OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.modifyPointStaticInfos(new OPStaticInfo[] { info });
			isBusy = false;
			if (rets == null || rets.length == 0) {
				return null;
			}
			return rets[0];
		}
	}

	public OPStaticInfo updatePointStaticInfo(OPStaticInfo info) throws IOException {
		if (info == null) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo", "OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.updatePointStaticInfos(new OPStaticInfo[] { info });
			isBusy = false;
			if (rets == null || rets.length == 0) {
				return null;
			}
			return rets[0];
		}
	}

	/**
	 * Turns the names into primary keys and sends them through the batch modify call with its flag
	 * false. The returned array is what the protocol reports per key.
	 */
	public int[] insertPointDynamicData(String[] globalNames, OPDynamicData[] data) throws IOException {
		synchronized (lock) {
			isBusy = true;
			OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(globalNames);
			int[] ret = opProtocol.modifyPointDynamicData(keys, data, false);
			isBusy = false;
			return ret;
		}
	}

	public int[] insertPointDynamicData(int[] ids, OPDynamicData[] data) throws IOException {
		synchronized (lock) {
			isBusy = true;
			OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(ids);
			int[] ret = opProtocol.modifyPointDynamicData(keys, data, false);
			isBusy = false;
			return ret;
		}
	}

	/**
	 * A single-point insert is the same request as an update.
	 */
	public int insertPointDynamicData(int id, OPDynamicData data) throws IOException {
		return updatePointDynamicData(id, data);
	}

	public int insertPointDynamicData(int id, OPDynamicData data, boolean isWriteToDevice) throws IOException {
		return updatePointDynamicData(id, data, isWriteToDevice);
	}

	public int updatePointDynamicData(int id, OPDynamicData data) throws IOException {
		return updatePointDynamicData(id, data, false);
	}

	/**
	 * A null value is logged and reported as -1. Otherwise the result code comes straight from the
	 * protocol.
	 */
	public int updatePointDynamicData(int id, OPDynamicData data, boolean isWriteToDevice) throws IOException {
		if (data == null) {
			OPLogger.error(new NetIllegalArgumentException("OPDynamicData", "data is null."));
			return -1;
		}

		synchronized (lock) {
			isBusy = true;
			int ret = opProtocol.updatePointDynamicData(new OPPrimeKey(id), data, isWriteToDevice);
			isBusy = false;
			return ret;
		}
	}

	/**
	 * Nodes make a round trip through OPStaticInfo: they are translated, inserted as static info,
	 * and the server's reply is translated back into nodes.
	 */
	public OPNode[] insertNodes(OPNode[] nodes) throws IOException {
		OPStaticInfo[] infos = OPNode.translate(nodes);
		infos = insertPointStaticInfos(infos);
		return OPNode.translate(infos);
	}

	public OPNode insertNode(OPNode node) throws IOException {
		// Returns the first element of the batch result.
		return insertNodes(new OPNode[] { node })[0];
	}

	public OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] infos) throws IOException {
		if (infos == null || infos.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("OPPointStaticInfo", "OPPointStaticInfo is null."));
			return null;
		}
		synchronized (lock) {
			isBusy = true;
			OPStaticInfo[] rets = opProtocol.insertPointStaticInfos(infos);
			isBusy = false;
			return rets;
		}
	}

	public OPStaticInfo insertPointStaticInfo(OPStaticInfo info) throws IOException {
		OPStaticInfo[] infos = insertPointStaticInfos(new OPStaticInfo[] { info });
		return infos[0];
	}

	/**
	 * Builds a local object from the cached metadata with no network call. The name must be
	 * non-empty and pass isPointNameLegal; otherwise the problem is logged and null is returned.
	 */
	public OPStaticInfo createStaticInfo(int parentID, String name, int type) {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name", "name is null."));
			return null;
		} else if (!ValidateUtils.isPointNameLegal(name)) {
			OPLogger.error(new NetIllegalArgumentException("name:" + name, "name is legal."));
			return null;
		}
		return new OPStaticInfo(metaData, parentID, name, type);
	}

	public OPNode createNode(int parentID, String name) {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name", "name is null."));
			return null;
		} else if (!ValidateUtils.isPointNameLegal(name)) {
			OPLogger.error(new NetIllegalArgumentException("name:" + name, "name is legal."));
			return null;
		}
		return new OPNode(metaData, parentID, name);
	}

	public OPDynamicData createDynamicData(String type) {
		if (UUtils.isEmpty(type)) {
			OPLogger.error(new NetIllegalArgumentException("type", "type is null."));
			return null;
		}
		return new OPDynamicData(metaData, type);
	}

	/**
	 * Unlike the int-type overload, this one checks only that name and type are non-empty; it does
	 * not call isPointNameLegal.
	 */
	public OPStaticInfo createStaticInfo(int parentID, String name, String type) {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("name", "name is null."));
			return null;
		} else if (UUtils.isEmpty(type)) {
			OPLogger.error(new NetIllegalArgumentException("type", "type is null."));
			return null;
		}
		return new OPStaticInfo(metaData, parentID, name, type);
	}

	public OPHisData createHisData(String type) {
		if (UUtils.isEmpty(type)) {
			OPLogger.error(new NetIllegalArgumentException("type", "type is null."));
			return null;
		}
		return new OPHisData(metaData, type);
	}

	/**
	 * Turns the names into primary keys and deletes them in one request.
	 */
	public int[] deletePointStaticInfos(String[] pointNames) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null."));
			return null;
		}
		synchronized (lock) {
			return opProtocol.deletePointStaticInfos(OPPrimeKey.createOPPrimeKeys(pointNames));
		}
	}

	/**
	 * An empty name is logged and gives -1. Otherwise one key is deleted and the first result code
	 * is returned.
	 */
	public int deletePointStaticInfo(String name) throws IOException {
		if (UUtils.isEmpty(name)) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null."));
			return -1;
		} else {
			synchronized (lock) {
				return opProtocol.deletePointStaticInfos(new OPPrimeKey[] { new OPPrimeKey(name) })[0];
			}
		}
	}

	public OPDynamicData getPointDynamicData(String pointName) throws IOException {
		if (UUtils.isEmpty(pointName)) {
			OPLogger.error(new NetIllegalArgumentException("pointName", "pointName is null."));
			return null;
		} else {
			// Takes the monitor and then calls a method that takes it again. Java monitors are
			// reentrant, so this nests without blocking.
			synchronized (lock) {
				Map<String, OPDynamicData> returns = getPointDynamicDatas(new String[] { pointName });
				if (returns == null) {
					return null;
				}
				return returns.get(pointName);
			}
		}
	}

	public Map<String, OPDynamicData> getPointDynamicDatas(String[] pointNames) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointDynamicDatas(OPPrimeKey.createOPPrimeKeys(pointNames));
		}
	}

	/**
	 * Array form of the name lookup. getDDatas relies on this result lining up with pointNames by
	 * index.
	 */
	public OPDynamicData[] getPointDynamicDatas2(String[] pointNames) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointDynamicDatas2(OPPrimeKey.createOPPrimeKeys(pointNames));
		}
	}

	/**
	 * Converts live values to DData in the same index order. Server time is fetched once per call.
	 * Null entries stay null. A timed-out value becomes (server time, null value, its quality);
	 * any other value keeps its own time, with AV boxed as a Double.
	 */
	public DData[] getDDatas(String[] pointNames) throws IOException {
		OPDynamicData[] datas = getPointDynamicDatas2(pointNames);
		if (datas == null) {
			return null;
		}
		DData[] rets = new DData[datas.length];
		long st = getServerTime();
		for (int i = 0; i < datas.length; i++) {
			OPDynamicData d = datas[i];
			if (d == null) continue;
			boolean timeout = d.isTimeOut();
			if (timeout) {
				rets[i] = new DData(new Date(st), null, d.getQuality());
			} else {
				rets[i] = new DData(new Date(d.getTime()), new Double(d.getAV()), d.getQuality());
			}
		}
		return rets;
	}

	/**
	 * Same array lookup as getPointDynamicDatas2, but keyed by ids.
	 */
	public OPDynamicData[] getPointDynamicDatasByIds(int[] pointIDs) throws IOException {
		if (pointIDs == null || pointIDs.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointIDs", "pointIDs is null"));
			return null;
		}
		synchronized (lock) {
			return opProtocol.getPointDynamicDatas2(OPPrimeKey.createOPPrimeKeys(pointIDs));
		}
	}

	/**
	 * Checks run in order, and the first failure is logged and returns null. The checks are: names
	 * non-empty, interval at least 1, both dates present with from not after to (equal dates are
	 * allowed), and hisTypes at most 2. The synchronized modifier uses the same monitor as lock,
	 * because lock is this.
	 */
	public synchronized Map<String, OPHisData[]> getPointHistorys(String[] pointNames, Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null"));
			return null;
		} else if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval", "interval must >= 1"));
			return null;
		} else if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from + ",to:" + to, "from " + from + "and to " + to + " is wrong."));
			return null;
		} else if (hisTypes > 2) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes", "hisTypes value must <= 2"));
			return null;
		} else {
			return opProtocol.getPointHistorys(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}

	public synchronized Map<String, Map<Long, OPHisData>> getPointHistorys2(String[] pointNames, Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null"));
			return null;
		} else if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval", "interval must >= 1"));
			return null;
		} else if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from + ",to:" + to, "from " + from + "and to " + to + " is wrong."));
			return null;
		} else if (hisTypes > 2) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes", "hisTypes value must <= 2"));
			return null;
		} else {
			return opProtocol.getPointHistorys2(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}

	/**
	 * Per-range overload. Only null arrays are rejected; the order of each range and whether the
	 * array lengths match are left to the protocol.
	 */
	public synchronized Map<String, OPHisData[]> getPointHistorys(String[] pointNames, Date[] from, Date[] to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null"));
			return null;
		} else if (interval < 1) {
			OPLogger.error(new NetIllegalArgumentException("interval", "interval must >= 1"));
			return null;
		} else if (from == null || to == null) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from + ",to:" + to, "from " + from + "and to " + to + " is wrong."));
			return null;
		} else if (hisTypes > 2) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes", "hisTypes value must <= 2"));
			return null;
		} else {
			return opProtocol.getPointHistorys(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}

	/**
	 * Derives the interval with UUtils.getInterval from the range and from whether the server
	 * supports millisecond time fields.
	 */
	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames, Date from, Date to, int hisType) throws IOException {
		return getPointHistorys(pointNames, from, to, hisType, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
	}

	/**
	 * Reads each point's value at one instant. The window runs one second either side of time,
	 * truncated to whole seconds, with interval 1. For example, time 12345678 ms gives from
	 * 12344000 and to 12346000. A reply of exactly three samples is read as from, middle and to,
	 * and the middle one is kept. Points with any other count are left out. The result is never
	 * null but can be empty.
	 */
	public Map<String, OPHisData> getPointHistorys(String[] pointNames, Date time) throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(pointNames, new Date(1000 * (time.getTime() / 1000 - 1)), new Date(1000 * (time.getTime() / 1000 + 1)), 1, 1);
		Map<String, OPHisData> his = new HashMap<String, OPHisData>();
		if (hiss != null && !hiss.isEmpty()) {
			for (String pointName : pointNames) {
				OPHisData[] datas = hiss.get(pointName);
				if (datas != null && datas.length == 3) {
					his.put(pointName, datas[1]);
				}
			}
		}
		return his;
	}

	/**
	 * Single-point form of the history query. It returns null if the map is null or empty.
	 */
	public OPHisData[] getPointHistory(String pointName, Date from, Date to, int hisType, int interval) throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(new String[] { pointName }, from, to, hisType, interval);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}

	public OPHisData[] getPointHistory(String pointName, Date from, Date to, int hisType) throws IOException {
		Map<String, OPHisData[]> hiss = getPointHistorys(new String[] { pointName }, from, to, hisType, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}

	/**
	 * Single-point form of the same one-second-window lookup. It returns null unless exactly three
	 * samples come back.
	 */
	public OPHisData getPointHistoryValue(String pointName, Date time) throws IOException {
		OPHisData[] datas = getPointHistory(pointName, new Date(1000 * (time.getTime() / 1000 - 1)), new Date(1000 * (time.getTime() / 1000 + 1)), 1, 1);
		if (datas != null && datas.length == 3) {
			return datas[1];
		}
		return null;
	}

	/**
	 * Statistic queries use the opposite hisTypes range from history: the value must be above 2.
	 * The interval must also be at least 2 here, whereas history accepts 1. Otherwise the checks
	 * and their order match getPointHistorys.
	 */
	public synchronized Map<String, OPStatData[]> getPointStats(String[] pointNames, Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0) {
			OPLogger.error(new NetIllegalArgumentException("pointNames", "pointNames is null."));
			return null;
		} else if (interval <= 1) {
			OPLogger.error(new NetIllegalArgumentException("interval", "Interval can't <= 1"));
			return null;
		} else if (from == null || to == null || from.after(to)) {
			OPLogger.error(new NetIllegalArgumentException("from:" + from + ",to:" + to, "from " + from + "and to " + to + " is wrong."));
			return null;
		} else if (hisTypes <= 2) {
			OPLogger.error(new NetIllegalArgumentException("hisTypes", "hisTypes value must > 2"));
			return null;
		} else {
			return opProtocol.getPointStats(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}

	/**
	 * Derives the interval the same way as the four-argument history query.
	 */
	public Map<String, OPStatData[]> getPointStats(String[] pointNames, Date from, Date to, int hisTypes) throws IOException {
		return getPointStats(pointNames, from, to, hisTypes, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
	}

	public OPStatData[] getPointStat(String pointName, Date from, Date to, int hisTypes, int interval) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName }, from, to, hisTypes, interval);
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		}
		return null;
	}

	public OPStatData[] getPointStat(String pointName, Date from, Date to, int hisTypes) throws IOException {
		Map<String, OPStatData[]> hiss = getPointStats(new String[] { pointName }, from, to, hisTypes, UUtils.getInterval(from, to, opProtocol.isSupportTMFieldMs()));
		if (hiss != null && !hiss.isEmpty()) {
			return hiss.get(pointName);
		} else {
			return null;
		}
	}

	/**
	 * Forwarded unchanged under the lock. Unlike updatePointHistorys, no argument check is done
	 * here.
	 */
	public int[] insertPointHistorys(Map<String, OPHisData[]> pointHistorys) throws IOException {
		synchronized (lock) {
			return opProtocol.insertPointHistorys(pointHistorys);
		}
	}

	public int[] insertPointHistorys(Map<String, OPHisData[]> pointHistorys, boolean cache) throws IOException {
		synchronized (lock) {
			return opProtocol.insertPointHistorys(pointHistorys, cache);
		}
	}

	/**
	 * This one-argument ID form sends cache as false.
	 */
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys) throws IOException {
		synchronized (lock) {
			return opProtocol.insertPointHistorysByID(pointHistorys, false);
		}
	}

	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys, boolean cache) throws IOException {
		synchronized (lock) {
			return opProtocol.insertPointHistorysByID(pointHistorys, cache);
		}
	}

	/**
	 * A null or empty map is logged and returns null.
	 */
	public int[] updatePointHistorys(Map<String, OPHisData[]> map) throws IOException {
		if (map == null || map.size() == 0) {
			OPLogger.error(new NetIllegalArgumentException("map", "map can't be null."));
			return null;
		}
		synchronized (lock) {
			return opProtocol.updatePointHistorys(map);
		}
	}

	/**
	 * Wraps one name and its samples in a map and returns the first result of the batch update.
	 */
	public int updatePointHistory(String name, OPHisData[] datas) throws IOException {
		synchronized (lock) {
			Map<String, OPHisData[]> map = new HashMap<String, OPHisData[]>();
			map.put(name, datas);
			return opProtocol.updatePointHistorys(map)[0];
		}
	}

	public int[] deletePointHistorys(OPHisDeleteDelegate[] hiss) throws IOException {
		synchronized (lock) {
			return opProtocol.deletePointHistorys(hiss);
		}
	}

	/**
	 * Wraps one delegate and returns the first result.
	 */
	public int deletePointHistorys(OPHisDeleteDelegate his) throws IOException {
		return (deletePointHistorys(new OPHisDeleteDelegate[] { his }))[0];
	}

	public OPDB[] getDBs() throws IOException {
		synchronized (lock) {
			return opProtocol.getDBs();
		}
	}

	/**
	 * Each lookup below wraps its name in an OPPrimeKey and runs under the lock.
	 */
	public OPNode[] getAllNodesByDBName(String dbName) throws IOException {
		synchronized (lock) {
			return opProtocol.getAllNodesByDBName(new OPPrimeKey(dbName));
		}
	}

	public OPNode getNodeByNodeName(String nodeName) throws IOException {
		synchronized (lock) {
			return opProtocol.getNodeByNodeName(new OPPrimeKey(nodeName));
		}
	}

	public OPStaticInfo[] getAllPointStaticInfosByNodeName(String nodeName) throws IOException {
		synchronized (lock) {
			return opProtocol.getAllPointStaticInfosByNodeName(new OPPrimeKey(nodeName));
		}
	}

	public Map<Integer, String> getPointNamesMap(String nodeName) throws IOException {
		synchronized (lock) {
			return opProtocol.getPointNamesMap(new OPPrimeKey(nodeName));
		}
	}

	/**
	 * Inverts the id-to-name map from getPointNamesMap and skips empty names. If two ids share a
	 * name, the one iterated later wins, and HashMap iteration order is unspecified. The source
	 * map must be non-null.
	 */
	public Map<String, Integer> getPointIdsMap(String nodeName) throws IOException {
		Map<Integer, String> _map = getPointNamesMap(nodeName);
		Map<String, Integer> _mapr = new HashMap<String, Integer>();
		Set<Integer> ids = _map.keySet();
		for (Iterator<Integer> i = ids.iterator(); i.hasNext();) {
			Integer id = i.next();
			String pn = _map.get(id);
			if (!UUtils.isEmpty(pn)) {
				_mapr.put(pn, id);
			}
		}
		return _mapr;
	}

	/**
	 * Holds the lock for the whole loop, so the node list and each node's point query are not
	 * split by other requests. Each node's full name is the database name, a dot, and the node's
	 * PN value; for example, "db1" and "N1" give "db1.N1".
	 */
	public List<OPStaticInfo> getAllPointStaticInfosByDBName(String dbName) throws IOException {
		synchronized (lock) {
			List<OPStaticInfo> list = new java.util.ArrayList<OPStaticInfo>();
			OPNode[] dbNodes = getAllNodesByDBName(dbName);
			for (int i = 0; i < dbNodes.length; i++) {
				OPStaticInfo[] infos = getAllPointStaticInfosByNodeName(dbName + "." + dbNodes[i].getValue("PN"));
				list.addAll(Arrays.asList(infos));
			}
			return list;
		}
	}

	/**
	 * Collects alarms for every database by querying each OPDB id in turn and concatenating the
	 * results. It returns an empty list, not null, when there are no databases or no alarms.
	 */
	public synchronized List<AlarmData> requestAlrmRecord(Date beginTime, Date endTime, boolean real) throws IOException {
		OPDB[] dbs = getDBs();
		List<AlarmData> dbAlarmDataList = new java.util.ArrayList<AlarmData>();
		if (dbs != null && dbs.length > 0) {
			for (OPDB opdb : dbs) {
				List<AlarmData> listTemp = requestAlrmRecord(opdb.getId(), beginTime, endTime, real);
				if (listTemp != null && listTemp.size() > 0) {
					dbAlarmDataList.addAll(listTemp);
				}
			}
		}
		return dbAlarmDataList;
	}

	public synchronized List<AlarmData> requestAlrmRecord(int nodeID, Date beginTime, Date endTime, boolean real) throws IOException {
		return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeID), beginTime, endTime, real);
	}

	public synchronized List<AlarmData> requestAlrmRecord(String nodeName, Date beginTime, Date endTime, boolean real) throws IOException {
		return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeName), beginTime, endTime, real);
	}

	/**
	 * Returns 0 without contacting the server.
	 */
	public long getCloudTime() throws IOException {
		return 0;
	}

	/**
	 * serverId is not used; the metadata loaded at construction is returned.
	 */
	public OPDataBaseMetaData getDataBaseMetaData(int serverId) throws IOException {
		return metaData;
	}

	/**
	 * Always returns null.
	 */
	public SocketIO getSocketIO() {
		return null;
	}

	public OPSecurityProtocol getOPSecurityProtocol() {
		return this.opSecurityProtocol;
	}
	
	@Override
	public void finalize() {
		destroy();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every reference to the socket, streams and protocol objects without closing them, so
	 * any later request finds null fields. Call close first, because close dereferences socket and
	 * would fail after this.
	 */
	public void destroy() {
		socket = null;
		opProtocol = null;
		in = null;
		out = null;
		metaData = null;
		opSecurityProtocol = null;
	}
}
