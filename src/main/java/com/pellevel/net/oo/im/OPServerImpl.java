/*
 * Serves as the connection object for a real-time database by lending work out to a pool of
 * low-level connects held in OPSessionConnects. Most methods borrow one IOPConnect from that pool
 * and send a single or batched request for static point records, current values, history,
 * statistics or alarms. They wrap each reply in an Impl object that gets this instance as its
 * server, and hand the connect back in a finally block. setConnects must run before any other
 * call, since host, port, user and every connect come from that pool. Batch writes and deletes
 * turn the server's per-item result codes into an exception through
 * OPException.createBatchOperate.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.AlarmData;
import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPDynamicData;
import com.pellevel.net.OPHisData;
import com.pellevel.net.OPHisDeleteDelegate;
import com.pellevel.net.OPNetConst;
import com.pellevel.net.OPNode;
import com.pellevel.net.OPSessionConnects;
import com.pellevel.net.OPStatData;
import com.pellevel.net.OPStaticInfo;
import com.pellevel.net.OPSumStatData;
import com.pellevel.net.oo.DBNode;
import com.pellevel.net.oo.DBPoint;
import com.pellevel.net.oo.OPAlarmData;
import com.pellevel.net.oo.OPConnection;
import com.pellevel.net.oo.OPData;
import com.pellevel.net.oo.OPDatabase;
import com.pellevel.net.oo.OPDatabaseMetadata;
import com.pellevel.net.oo.OPException;
import com.pellevel.net.oo.OPHistory;
import com.pellevel.net.oo.OPHistoryStat;
import com.pellevel.net.oo.OPHistoryStats;
import com.pellevel.net.oo.OPObject;
import com.pellevel.net.oo.OPSecurity;
import com.pellevel.net.oo.OPStat;
import com.pellevel.net.oo.OPStats;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds no state of its own beyond the session pool and a UDP sender made on first use. Methods
 * differ in how they report trouble: some print the stack trace and return null, while others
 * throw OPException.
 */
public class OPServerImpl implements OPConnection {

	/*
	 * OPConnection接口函数实现
	 */	
	OPSessionConnects connects;
	public OPSessionConnects getConnects() {
		return connects;
	}
	public void setConnects(OPSessionConnects connects) {
		this.connects = connects;
	}
	

	/**
	 * Host, port and user are read from the pool on each call rather than kept here.
	 */
	public String getHost() {
		return getConnects().getHost();
	}	
	
	public int getPort() {
		return getConnects().getPort();
	}

	public String getUserName() {
		return getConnects().getUser();
	}

	public void initialize() {
	}

	/**
	 * The server replies with its clock as epoch milliseconds, which is wrapped in a Date. An
	 * IOException becomes an OPException, and a missing connect ends at the throw below, so this
	 * method never returns null.
	 */
	public Date getServerTime() throws OPException {

		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				long time = conn.getServerTime();
				return new Date(time);
			} catch (IOException ex) {
				throw new OPException(ex);
			} finally {
				// The connect goes back to the pool whether the request succeeded or threw. Each
				// method here that borrows a connect follows the same pattern, so a pooled connect
				// is never kept past one call.
				getConnects().freeConnect(conn);
			}
		}
		throw new OPException("Can not connect real-time database.");
	}

	/**
	 * Wraps the server's scheme metadata template in an OPDatabaseMetadataImpl. Returns null only
	 * when the pool hands back no connect. Because the method is synchronized, concurrent callers,
	 * including toString through getInfomation, queue on this instance.
	 */
	public synchronized OPDatabaseMetadata getDatabaseMetadata() {

		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				OPDataBaseMetaData meta = conn.getDataBaseMetaData();
				OPDatabaseMetadataImpl metadata = new OPDatabaseMetadataImpl();
				metadata.setTemplate(meta);
				return metadata;
			} finally {
				getConnects().freeConnect(conn);
			}
		}

		return null;
	}

	@Override
	public String toString() {
		// Building the string fetches metadata over a connect, so logging this object costs a
		// server request.
		return super.toString() + "[" + getInfomation() + "]";
	}

	/**
	 * Formats host, port, user and protocol version. For example, host "h", port 8200, user "u"
	 * and protocol version 2 give "h:8200@u v2"; with no connect the same values give "h:8200@u".
	 */
	public String getInfomation() {
		OPDatabaseMetadata meta = getDatabaseMetadata();
		// 连不上时没有元数据, 也就没有版本
		return getHost() + ":" + getPort() + "@" + getUserName()
				+ (meta == null ? "" : " v" + meta.getProtocolVersion()); 
	}

	/**
	 * Looks up the database under the fixed ID OPDatabase.DB_ID.
	 */
	public OPDatabase getDatabase() {
		return getDatabase(OPDatabase.DB_ID);
	}

	/**
	 * Fetches one static record by ID and binds it to this server as an OPDatabaseImpl. It returns
	 * null when the record is absent, when no connect is available, or after an IOException, whose
	 * trace is printed.
	 */
	public OPDatabase getDatabase(int id) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				OPStaticInfo info = conn.getPointStaticInfo(id);
				if (info == null) {
					return null;
				}
				OPDatabaseImpl dbImpl = new OPDatabaseImpl();
				dbImpl.setServer(this);
				dbImpl.setStaticInfo(info);
				return dbImpl;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}

		}
		return null;
	}
	
	/**
	 * Same lookup as the ID overload, keyed by global name, with the same three null cases.
	 */
	public OPDatabase getDatabase(String globalName) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				OPStaticInfo info = conn.getPointStaticInfo(globalName);
				if (info == null) {
					return null;
				}
				OPDatabaseImpl dbImpl = new OPDatabaseImpl();
				dbImpl.setServer(this);
				dbImpl.setStaticInfo(info);
				return dbImpl;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}

		}
		return null;
	}


	/**
	 * Always returns a one-element list. The element is null when getDatabase(int) fails, because
	 * Vector accepts null.
	 */
	public List<OPDatabase> getDatabases() {
		
		List<OPDatabase> result = new Vector<OPDatabase>();
		result.add(getDatabase(OPDatabase.DB_ID));
		return result;
	}	

	/**
	 * Sends one batched static lookup. The result follows the key order of the returned map, not
	 * the order of ids, and IDs whose record comes back null are dropped, so the list may be
	 * shorter than ids. Returns null when no connect is available or after an IOException.
	 */
	public List<OPDatabase> getDatabasesByID(Collection<Integer> ids) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				int[] idArray = toArrayInt(ids);
				Map<Integer, OPStaticInfo> mapID2Info = conn
						.getPointStaticInfos(idArray);
				List<OPDatabase> result = new Vector<OPDatabase>();
				for (Integer id : mapID2Info.keySet()) {
					OPStaticInfo info = mapID2Info.get(id);
					if (info != null) {
						OPDatabaseImpl dbImpl = new OPDatabaseImpl();
						dbImpl.setServer(this);
						dbImpl.setStaticInfo(info);
						
						result.add(dbImpl);
					}
				}
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}

		}
		return null;
	}	
	
	/**
	 * Batched lookup by global name, built like getDatabasesByID: the result follows the returned
	 * map's order, and null records are skipped.
	 */
	public List<OPDatabase> getDatabasesByName(Collection<String> globalNames) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				String[] pnArray = toArrayString(globalNames);
				Map<String, OPStaticInfo> mapPN2Info = conn
						.getPointStaticInfos(pnArray);
				List<OPDatabase> result = new Vector<OPDatabase>();
				for (String pn : mapPN2Info.keySet()) {
					OPStaticInfo info = mapPN2Info.get(pn);
					if (info != null) {
						OPDatabaseImpl dbImpl = new OPDatabaseImpl();
						dbImpl.setServer(this);
						dbImpl.setStaticInfo(info);
						
						result.add(dbImpl);
					}
				}
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}

		}
		return null;
	}

	public void deleteDatabase(Collection<OPDatabase> databases) throws OPException {
	}

	public OPDatabase createDatabase(int id, String name) {
		return null;
	}

	public void updateDatabase(Collection<OPDatabase> databases)
			throws OPException {

	}

	public void insertDatabase(Collection<OPDatabase> databases)
			throws OPException {

	}	

	/**
	 * Copies in the collection's iteration order, so the array length equals ids.size(); an empty
	 * collection gives an empty array. A null element throws a NullPointerException while
	 * unboxing.
	 */
	private int[] toArrayInt(Collection<Integer> ids) {
		int idx = 0;
		int[] result = new int[ids.size()];
		for (Integer id : ids) {
			result[idx++] = id;
		}
		return result;
	}

	/**
	 * Copies references in iteration order, so null names stay in the array as null.
	 */
	private String[] toArrayString(Collection<String> pns) {
		int idx = 0;
		String[] result = new String[pns.size()];
		for (String pn : pns) {
			result[idx++] = pn;
		}
		return result;
	}


	/**
	 * Same static lookup as getDatabase(int), but wrapped as a DBNodeImpl. This overload is
	 * synchronized on the instance and the name overload is not.
	 */
	public synchronized DBNode getNode(int id) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				OPStaticInfo info = conn.getPointStaticInfo(id);
				if (info == null)
					return null;
				DBNodeImpl result = new DBNodeImpl();
				result.setServer(this);
				result.setStaticInfo(info);
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return null;
	}

	/**
	 * Name-keyed counterpart of getNode(int). It returns null on an absent record, a missing
	 * connect or an IOException.
	 */
	public DBNode getNode(String globalName) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				OPStaticInfo info = conn.getPointStaticInfo(globalName);
				if (info == null)
					return null;
				DBNodeImpl result = new DBNodeImpl();
				result.setServer(this);
				result.setStaticInfo(info);
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return null;
	}

	/**
	 * Asks for every node under the database's name and turns each OPNode into a static record
	 * with OPNode.translate before wrapping it. A null database throws at getName() inside the
	 * try, and the connect is still returned.
	 */
	public List<DBNode> getNodes(OPDatabase database) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				OPNode[] nodes = conn.getAllNodesByDBName(database.getName());
				List<DBNode> result = new Vector<DBNode>();
				for (OPNode node : nodes) {
					DBNodeImpl nodeImpl = new DBNodeImpl();
					nodeImpl.setServer(this);
					nodeImpl.setStaticInfo(OPNode.translate(node));
					result.add(nodeImpl);
				}
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return null;
	}
	
	/**
	 * Batched ID lookup that gives DBNodeImpl objects. Null records are skipped, and the order
	 * follows the returned map.
	 */
	public List<DBNode> getNodesByID(Collection<Integer> ids) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				int[] idArray = toArrayInt(ids);
				Map<Integer, OPStaticInfo> mapID2Info = conn.getPointStaticInfos(idArray);
				List<DBNode> result = new Vector<DBNode>();
				for(Integer id : mapID2Info.keySet()) {
					OPStaticInfo info = mapID2Info.get(id);
					if(info != null) {
						DBNodeImpl nodeImpl = new DBNodeImpl();
						nodeImpl.setServer(this);
						nodeImpl.setStaticInfo(info);
						result.add(nodeImpl);
					}
				}
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return null;
	}
	
	/**
	 * Batched name lookup that gives DBNodeImpl objects. Null records are skipped, and the order
	 * follows the returned map.
	 */
	public List<DBNode> getNodesByName(Collection<String> globalNames){
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				String[] globalNameArray = toArrayString(globalNames);
				Map<String, OPStaticInfo> mapPN2Info = conn.getPointStaticInfos(globalNameArray);
				List<DBNode> result = new Vector<DBNode>();
				for(String globalName : mapPN2Info.keySet()) {
					OPStaticInfo info = mapPN2Info.get(globalName);
					if(info != null) {
						DBNodeImpl nodeImpl = new DBNodeImpl();
						nodeImpl.setServer(this);
						nodeImpl.setStaticInfo(info);
						result.add(nodeImpl);
					}
				}
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return null;
	}

	/**
	 * Names are gathered before a connect is borrowed, so a failing getGlobalName() holds no
	 * pooled connect.
	 */
	public void deleteNode(Collection<DBNode> nodes) throws OPException {
		String[] globalNames = new String[nodes.size()];
		int idx = 0;
		for (DBNode node : nodes) {
			globalNames[idx++] = node.getGlobalName();
		}
		IOPConnect conn = getConnects().getConnect();
		try {
			// The codes line up with globalNames, which follows the iteration order of nodes, the
			// same collection passed to createBatchOperate. That helper returns an exception to
			// throw, or null when there is nothing to report.
			int[] result = conn.deletePointStaticInfos(globalNames);
			OPException ex = OPException.createBatchOperate(nodes,
					OPNetConst.REQUEST_CMD_DELETE, result);
			if (ex != null) {
				throw ex;
			}
		} catch (IOException e) {
			throw new OPException(e);
		} finally {
			getConnects().freeConnect(conn);
		}

	}

	/**
	 * Rebuilds static records from each node's bytes and sends them as an update. The records the
	 * server returns are then copied back into the nodes, so the caller's objects end up holding
	 * the server's version.
	 */
	public void updateNode(Collection<DBNode> nodes) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try {
			OPStaticInfo[] infos = toStaticInfos(conn, nodes);
			infos = conn.updatePointStaticInfos(infos);

			// This step expects the returned array to follow the same order as nodes and to be at
			// least as long.
			synchroizeNode(infos, nodes);
		} catch (IOException e) {
			throw new OPException(e);
		} finally {
			getConnects().freeConnect(conn);
		}
	}

	/**
	 * Same steps as updateNode, but sent as an insert, so the nodes pick up whatever the server
	 * fills in on creation.
	 */
	public void insertNode(Collection<DBNode> nodes) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try {
			OPStaticInfo[] infos = toStaticInfos(conn, nodes);
			infos = conn.insertPointStaticInfos(infos);

			synchroizeNode(infos, nodes);
		} catch (IOException e) {
			throw new OPException(e);
		} finally {
			getConnects().freeConnect(conn);
		}
	}

	/**
	 * dbm结点
	 */
	public DBNode createNode(OPDatabase parent, int id, String name) {
		// Builds a node template under OPDatabase.DB_ID, stores id in its "ID" field, and
		// translates it into a static record wrapped as a DBNodeImpl. Any exception is printed and
		// ends in a null return.
		IOPConnect conn = getConnects().getConnect();
		try {
			OPNode node = conn.createNode(OPDatabase.DB_ID, name);
			node.putValue("ID", id);
			OPStaticInfo info = OPNode.translate(node);
			DBNodeImpl result = new DBNodeImpl();
			result.setServer(this);
			result.setStaticInfo(info);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			getConnects().freeConnect(conn);
		}
		return null;
	}

	/**
	 * For each node, a fresh OPNode is created under DB_ID with the node's name, and its content
	 * is then replaced by the node's bytes. The array index follows the collection's iteration
	 * order, which the sync step after the server call relies on.
	 */
	protected OPStaticInfo[] toStaticInfos(IOPConnect conn,
			Collection<DBNode> nodes) {
		OPStaticInfo[] infos = new OPStaticInfo[nodes.size()];

		int idx = 0;
		for (DBNode node : nodes) {
			OPNode opnode = conn.createNode(OPDatabase.DB_ID, node.getName());
			opnode.setBytes(node.getBytes());
			OPStaticInfo info = OPNode.translate(opnode);
			infos[idx++] = info;
		}
		return infos;
	}

	/**
	 * Pairs reply records with nodes by position. Each node must be a DBNodeImpl or the cast
	 * throws a ClassCastException, and infos shorter than nodes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected void synchroizeNode(OPStaticInfo[] infos, Collection<DBNode> nodes) {
		int idx = 0;
		for (DBNode node : nodes) {
			DBNodeImpl nodeImpl = (DBNodeImpl) node;
			OPStaticInfo info = infos[idx++];
			byte[] bytes = info.getBytes();
			nodeImpl.setBytes(bytes);
		}
	}

	/**
	 * Unlike getNode, any failure is rethrown as an OPException, including the
	 * NullPointerException raised when the pool hands back no connect. Only a missing record gives
	 * null.
	 */
	public DBPoint getPoint(int id) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try {
			OPStaticInfo info = conn.getPointStaticInfo(id);
			if(info == null )
				return null;
			DBPointImpl result = new DBPointImpl();
			result.setStaticInfo(info);
			result.setServer(this);
			return result;
		} catch (Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}
	
	/**
	 * Name-keyed form of getPoint(int) with the same error handling: null only for a missing
	 * record, otherwise failures become OPException.
	 */
	public DBPoint getPoint(String globalName) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try {
			OPStaticInfo info = conn.getPointStaticInfo(globalName);
			if(info == null )
				return null;
			DBPointImpl result = new DBPointImpl();
			result.setStaticInfo(info);
			result.setServer(this);
			return result;
		} catch (Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}

	/**
	 * The connect is borrowed before the null check on node, so the finally still returns it on
	 * that early exit. A null reply array also gives null, not an empty list.
	 */
	public List<DBPoint> getPoints(DBNode node) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try {
			if( node == null ) return null;
			String globalName = node.getGlobalName();
			OPStaticInfo[] infos = conn.getAllPointStaticInfosByNodeName(globalName);
			if( infos == null ) return null;
			return toPoints(infos);
			
		} catch (Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}
	
	/**
	 * Passes the returned map's values straight through. Point order therefore follows that map,
	 * not ids.
	 */
	public List<DBPoint> getPointsByID(Collection<Integer> ids) throws OPException{
		IOPConnect conn = getConnects().getConnect();
		try {
			int[] idArray = toArrayInt(ids);
			Map<Integer, OPStaticInfo> mapID2Info = conn.getPointStaticInfos( idArray );
			Collection<OPStaticInfo> infos = mapID2Info.values();
			OPStaticInfo[] infoArray = infos.toArray( new OPStaticInfo[0] );
			return toPoints(infoArray);
		} catch(Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}
	
	/**
	 * Same as getPointsByID, keyed by global names. The order follows the returned map's values.
	 */
	public List<DBPoint> getPointsByName(Collection<String> globalNames) throws OPException{
		IOPConnect conn = getConnects().getConnect();
		try {
			String[] globalNameArray = toArrayString(globalNames);
			Map<String, OPStaticInfo> mapPN2Info = conn.getPointStaticInfos( globalNameArray );
			Collection<OPStaticInfo> infos = mapPN2Info.values();
			OPStaticInfo[] infoArray = infos.toArray( new OPStaticInfo[0] );
			return toPoints(infoArray);
		} catch(Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}		
	}

	public void deletePoint(Collection<DBPoint> points) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try {
			String[] pointNames = new String[points.size()];
			int idx = 0;
			for( DBPoint point : points ) {
				pointNames[idx++] = point.getGlobalName();
			}			
			int[] result = conn.deletePointStaticInfos(pointNames);
			OPException batchException = OPException.createBatchOperate(points,
					OPNetConst.REQUEST_CMD_DELETE, result);
			if (batchException != null) {
				throw batchException;
			}
		} catch (OPException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}

	/**
	 * Points are turned into fresh static records and inserted, and the server's returned records
	 * are copied back into the points by position.
	 */
	public void insertPoint(Collection<DBPoint> points) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try{
			OPStaticInfo[] infos = toInfos(points, conn);
			infos = conn.insertPointStaticInfos(infos);
			synchronizePoint(infos, points);
			
		} catch(Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}
	
	/**
	 * Same path as insertPoint, but sent as an update.
	 */
	public void updatePoint(Collection<DBPoint> points) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try{
			OPStaticInfo[] infos = toInfos(points, conn);
			infos = conn.updatePointStaticInfos(infos);
			synchronizePoint(infos, points);
			
		} catch(Exception ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}
	
	/**
	 * The calculation expression is copied onto the point as well as the static record, so
	 * getExpression() holds it directly.
	 */
	protected List<DBPoint> toPoints(OPStaticInfo[] infos) {
		List<DBPoint> result = new Vector<DBPoint>();
		for(OPStaticInfo info : infos) {
			DBPointImpl point = new DBPointImpl();
			point.setServer(this);
			point.setStaticInfo(info);
			point.setExpression(info.getCalcExpression());
			result.add(point);
		}
		return result;
	}
	
	/**
	 * Only the bytes are copied back, and the expression set by toPoints is left as it was. Each
	 * point must be a DBPointImpl, and infos must be at least as long as points.
	 */
	protected void synchronizePoint(OPStaticInfo[] infos, Collection<DBPoint> points) {
		int idx = 0;
		for(DBPoint point : points) {
			OPStaticInfo info = infos[idx++];
			byte[] bytes = info.getBytes();
			DBPointImpl pointImpl = (DBPointImpl)point;
			pointImpl.setBytes(bytes);			
		}
	}
	
	/**
	 * Each record starts from createStaticInfo with the point's parent ID, name and record type.
	 * Its bytes are then replaced by the point's own and its expression is set, so the point's
	 * bytes decide the stored fields.
	 */
	protected OPStaticInfo[] toInfos(Collection<DBPoint> points, IOPConnect conn) {
		OPStaticInfo[] result = new OPStaticInfo[points.size()];
		int idx = 0;
		for(DBPoint point : points) {
			byte[] bytes = point.getBytes();
			int nd = point.getParentID();
			String name = point.getName();
			int rt = point.getRecordType();
			OPStaticInfo info = conn.createStaticInfo(nd, name, rt);
			info.setBytes(bytes);
			info.setCalcExpression(point.getExpression());
			result[idx++] = info;
		}
		return result;
	}	

	/**
	 * Builds an empty value for an object type. It takes the dynamic field template, allocates a
	 * zeroed buffer of the template's total length, and stamps "TM" with the current time in whole
	 * seconds cast to int. For example, 123456789 ms becomes 123456. writeData and writeHistory,
	 * by contrast, put "TM" in milliseconds.
	 */
	public OPData createData( int objectType) {
		IOPConnect conn = getConnects().getConnect();
		try {
			OPSchemeNodeTemplate template = conn.getDataBaseMetaData().getDynamic(objectType);
			OPDataImpl data = new OPDataImpl();
			data.setFieldTemplate(template);
			data.setBytes(new byte[template.getTotalLength()]);
			data.putValue("TM", (int)( new Date().getTime() / 1000 ));
			return data;
		} finally {
			getConnects().freeConnect(conn);
		}
	}

	/**
	 * Sends a one-name batch request and reads back that name. It returns null when the server has
	 * no value, when no connect is available, or after an IOException. The OPDataImpl gets a
	 * template and bytes but no server.
	 */
	public OPData getData(String globalName) {
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				String[] globalNames = { globalName };
				Map<String, OPDynamicData> mapPN2Dyn = conn
						.getPointDynamicDatas(globalNames);
				OPDynamicData dyn = mapPN2Dyn.get(globalName);
				if (dyn == null) {
					return null;
				}
				OPDataImpl data = new OPDataImpl();
				data.setFieldTemplate(dyn.getFieldTemp());
				data.setBytes(dyn.getBytes());
				return data;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return null;
	}
	
	/**
	 * With no connect the empty map is returned rather than an exception. Names missing from the
	 * reply are simply absent from the result.
	 */
	public Map<String, OPData> getDataByName(Collection<String> globalNames) throws OPException {

		Map<String, OPData> result = new HashMap<String, OPData>();
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {				
				String[] globalNameArray = toArrayString(globalNames);
				Map<String, OPDynamicData> mapGN2Dyn = conn.getPointDynamicDatas(globalNameArray);
				for(String globalName : mapGN2Dyn.keySet()) {
					OPDynamicData dyn = mapGN2Dyn.get(globalName);
					OPDataImpl dataImpl = new OPDataImpl();
					dataImpl.setFieldTemplate(dyn.getFieldTemp());
					dataImpl.setBytes(dyn.getBytes());
					result.put(globalName, dataImpl);
				}	
			}  catch (Exception ex) {
				throw new OPException(ex);
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return result;
	}
	
	/**
	 * The reply array is read by position against idArray, so it must be at least as long. If ids
	 * holds the same ID twice, the later entry replaces the earlier one in the map.
	 */
	public Map<Integer, OPData> getDataByID(Collection<Integer> ids) throws OPException {

		Map<Integer, OPData> result = new HashMap<Integer, OPData>();
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {				
				int[] idArray = toArrayInt(ids);
				OPDynamicData[] datas = conn.getPointDynamicDatasByIds(idArray);
				for(int i = 0; i < idArray.length; i ++) {
					int id = idArray[i];
					OPDynamicData dyn = datas[i];
					OPDataImpl dataImpl = new OPDataImpl();
					dataImpl.setFieldTemplate(dyn.getFieldTemp());
					dataImpl.setBytes(dyn.getBytes());
					result.put(id, dataImpl);
				}	
			}  catch (Exception ex) {
				throw new OPException(ex);
			} finally {
				getConnects().freeConnect(conn);
			}
		}
		return result;
	}

	
	/**
	 * Sends one insert per point rather than a batch. If an insert fails, the points already sent
	 * stay written. With no connect the method returns without writing or throwing.
	 */
	public void writeData(Date date, Map<DBPoint, Number> mapPoint2AV) throws OPException{
		IOPConnect conn = getConnects().getConnect();
		if( conn != null) {
			try{
				for( DBPoint point : mapPoint2AV.keySet()) {
					String type = point.getRecordTypeText();
					Number num = mapPoint2AV.get(point);
					OPDynamicData dyn = conn.createDynamicData(type);
					// The time goes out as epoch milliseconds.
					dyn.putValue("TM", date.getTime());
					// record types 0 and 4 take a floating value, 1 to 3 an integer
					switch(point.getRecordType()) {
					case 0:
					case 4:
						dyn.putValue("AV", num.doubleValue());
						break;
					case 1:
					case 2:
					case 3:
						dyn.putValue("AV", num.intValue());
						break;
					}
					
					int id = point.getID();
					conn.insertPointDynamicData(id, dyn);
					
				}
			} catch (IOException e) {
				throw new OPException(e);
			} finally {
				getConnects().freeConnect(conn);
			}
		}
	}
	
	/**
	 * Copies time in milliseconds, value and status from each OPData into a new dynamic record and
	 * inserts it point by point. With no connect nothing is written and no exception is thrown.
	 */
	public void writeData(Map<DBPoint, OPData> mapPoint2Data) throws OPException {
		IOPConnect conn = getConnects().getConnect();
		if( conn != null) {
			try{
				for( DBPoint point : mapPoint2Data.keySet()) {
					String type = point.getRecordTypeText();
					OPData data = mapPoint2Data.get(point);
					OPDynamicData dyn = conn.createDynamicData(type);
					dyn.putValue("TM", data.getDateTime().getTime());
					dyn.putValue("AV", data.getValue());
					dyn.putValue("AS", data.getStatus().getValue());
					
					int id = point.getID();
					conn.insertPointDynamicData(id, dyn);
				}
			} catch (IOException e) {
				throw new OPException(e);
			} finally {
				getConnects().freeConnect(conn);
			}
		}
	}
	
	/**
	 * Maps each global name back to its point so reply keys can be turned into points. If two
	 * points share a global name, only the later one is kept in the map. With no connect, the
	 * disconnected exception is thrown instead of returning null.
	 */
	public OPHistory<DBPoint> getHistory(Collection<DBPoint> points, Date from, Date to,
			int hisType, Integer interval) throws OPException {

		OPHistory<DBPoint> result = null;
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				result = new OPHistoryImpl<DBPoint>();
				String[] globalNames = new String[points.size()];
				Map<String, DBPoint> mapPN2Point = new HashMap<String, DBPoint>();
				
				int idx = 0;
				for(DBPoint point : points) {
					if( point != null ) {
						String globalName = point.getGlobalName();
						mapPN2Point.put(globalName, point);						
						globalNames[idx++] = globalName;
					}
				}
				// 跳过的 null 不留在名称里
				globalNames = Arrays.copyOf(globalNames, idx);
				
				// A null interval becomes the whole requested span in seconds.
				interval = getInterval(from, to, interval);
				Map<String, OPHisData[]> mapPN2Data = conn.getPointHistorys(
						globalNames, from, to, hisType, interval);
				for(String globalName : mapPN2Data.keySet()) {
					DBPoint point = mapPN2Point.get(globalName);
					OPHisData[] hisData = mapPN2Data.get(globalName);
					if(hisData != null) {
						for (OPHisData his : hisData) {
							// Each history record gets its own metadata built from the record's
							// field template, plus this server, before being added under its
							// point.
							OPMetadataImpl metadata = new OPMetadataImpl();
							metadata.setTemplate(his.getFieldTemp());
							OPDataImpl opdata = new OPDataImpl();
							opdata.setServer(this);
							opdata.setMetadata(metadata);
							opdata.setBytes(his.getBytes());
							result.putData(point, opdata);
						}
					}
				} 
				 	
			} catch (Exception ex) {
				throw new OPException(ex);
			} finally {
				getConnects().freeConnect(conn);
			}
		} else {
			throw OPException.createDiscconected();
		}
		return result;
	}

		
	/**
	 * Iterates the caller's names rather than the reply's keys. Names the server did not return
	 * add nothing, and a name listed twice puts its records in twice.
	 */
	public OPHistory<String> getHistoryByName(Collection<String> globalNames, Date from, Date to,
			Integer interval, short hisType) throws OPException {
		OPHistory<String> result = null;
		IOPConnect conn = getConnects().getConnect();
		if (conn != null) {
			try {
				result = new OPHistoryImpl<String>();
				String[] globalNamesArray = globalNames.toArray(new String[0]);
				interval = getInterval(from, to, interval);
				Map<String, OPHisData[]> mapPN2Data = conn.getPointHistorys(
						globalNamesArray, from, to, hisType, interval);
				for(String globalName : globalNames) {
					
					OPHisData[] hisData = mapPN2Data.get(globalName);
					if(hisData != null) {
						for (OPHisData his : hisData) {
							OPMetadataImpl metadata = new OPMetadataImpl();
							metadata.setTemplate(his.getFieldTemp());
							OPDataImpl opdata = new OPDataImpl();
							opdata.setServer(this);
							opdata.setMetadata(metadata);
							opdata.setBytes(his.getBytes());
							result.putData(globalName, opdata);
						}
					}
				} 
				 	
			} catch (Exception ex) {
				throw new OPException(ex);
			} finally {
				getConnects().freeConnect(conn);
			}
		} else {
			throw OPException.createDiscconected();
		}
		return result;
	}	
	
	/**
	 * Returns an empty container that callers fill and pass to writeHistory.
	 */
	public OPHistory<DBPoint> createHistory() {
		return new OPHistoryImpl<DBPoint>();
	}	
	
	// Without an interval, the whole range in seconds is used.
	private int getInterval(Date from, Date to, Integer interval) {
		if( interval != null ) return interval;
		// Both ends are cut to whole seconds before subtracting. For example, from 10000 ms and to
		// 3610000 ms give 10 and 3610, an interval of 3600; a to before from gives a negative
		// value.
		long lFrom = from.getTime() / 1000;
		long lTo = to.getTime() / 1000;
		return (int)(lTo - lFrom);
	}


	/**
	 * Collects each point's global name first so that each name is read once per point.
	 */
	public synchronized void writeHistory(OPHistory<DBPoint> histories)	throws OPException {
		Map<DBPoint, String> mapPoint2GN = new HashMap<DBPoint, String>();
		for(DBPoint point : histories.getKeys()) {
			String globalName = point.getGlobalName();
			mapPoint2GN.put(point, globalName);
		}
		
		IOPConnect conn = getConnects().getConnect();
		try {
			// 与 getKeys() 同序, 结果码才对得上点
			Map<String, OPHisData[]> mapPN2His = new LinkedHashMap<String, OPHisData[]>();
			for(DBPoint point : histories.getKeys()) {
				String globalName = mapPoint2GN.get(point);
				List<OPHisData> his = new Vector<OPHisData>();
				// Only dates holding data for this point become records, carrying "AV", "AS" and
				// the date as "TM" in milliseconds. A point with no data still sends an empty
				// array.
				for(Date date : histories.getDates()) {
					OPData data = histories.getData(point, date);
					if(data != null) {
						String type = point.getRecordTypeText();
						OPHisData hisData = conn.createHisData(type);
						hisData.putValue("AV", data.getValue("AV"));
						hisData.putValue("AS", data.getValue("AS"));
						hisData.putValue("TM", date.getTime());
						his.add(hisData);
					}
				}
				
				OPHisData[] hisArray = his.toArray(new OPHisData[0]);
				mapPN2His.put(globalName, hisArray);
			}
			
			
			// The result codes follow the map's insertion order. That order matches
			// histories.getKeys(), which createBatchOperate receives to pair codes with points.
			int[] result = conn.insertPointHistorys(mapPN2His);
			OPException e = OPException.createBatchOperate(histories.getKeys(), 
					OPNetConst.REQUEST_CMD_INSERT, 
					result );
			if( e != null) {
				throw e;
			}
		}  catch (IOException ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}

	}

	/**
	 * Builds one delete request per name, sharing the same millisecond range. The codes from the
	 * server follow the order of globalNames, which is also handed to createBatchOperate.
	 */
	public void deleteHistoryByName(Collection<String> globalNames, Date from, Date to) throws OPException {
		OPHisDeleteDelegate[] hisDlgs = new OPHisDeleteDelegate[globalNames.size()];
		int idx = 0;
		for( String globalName : globalNames) {
			OPHisDeleteDelegate hisDlg= new OPHisDeleteDelegate(globalName, from.getTime(), to.getTime());
			hisDlgs[idx++] = hisDlg;
			
		}
		
		IOPConnect conn = getConnects().getConnect();
		try {
			int[] results = conn.deletePointHistorys(hisDlgs);
			OPException e = OPException.createBatchOperate( globalNames, 
					OPNetConst.REQUEST_CMD_DELETE, 
					results );
			if( e != null) {
				throw e;
			}
		}  catch (IOException ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
	}

	public OPHistoryStat<DBPoint> getHistoryStat(Collection<DBPoint> points, Date from,
			Date to, int hisStatType, Integer interval)
			throws OPException {
		// type 15 is the summary statistic, served by getHistoryStats
		if (hisStatType == OPNetConst.STAT_DATA_SUMSTAT) {
			throw new OPException(
					"Please call getHistoryStatsByName(...) function, to stat all.");
		}
		// Null points are skipped and the name array is trimmed to the names actually filled.
		// Points sharing a global name collapse to the later one.
		Map<String, DBPoint> mapPN2Point = new HashMap<String, DBPoint>();
		String[] globalNames = new String[points.size()];
		int idx = 0;
		for(DBPoint point : points) {
			if( point != null ) {
				String globalName = point.getGlobalName();
				mapPN2Point.put(globalName, point);						
				globalNames[idx++] = globalName;
			}
		}
		globalNames = Arrays.copyOf(globalNames, idx);
		
		OPHistoryStatImpl<DBPoint> result = null;
		Map<DBPoint, OPStat[]> data = new HashMap<DBPoint, OPStat[]>();
		IOPConnect conn = getConnects().getConnect();
		try {
			interval = getInterval(from, to, interval);
			Map<String, OPStatData[]> mapGN2Stat = 
						conn.getPointStats(globalNames, from, to, hisStatType, interval);
			for( String globalName : mapGN2Stat.keySet()) {
				OPStatData[] statDatas = mapGN2Stat.get(globalName);
				OPStatImpl[] statArray = new OPStatImpl[statDatas.length];
				idx = 0;
				// Each server stat gives its status, value and a Date made from its millisecond
				// time. The array is keyed by the point found under its global name.
				for (OPStatData statData : statDatas) {
					OPStatImpl stat = new OPStatImpl();
					stat.setStatus(statData.getStatus());
					stat.setValue(statData.getValue());
					stat.setTime(new Date(statData.getTime()));
					statArray[idx++] = stat;
				}				
				DBPoint point = mapPN2Point.get(globalName);
				data.put(point, statArray);
			}
			result = new OPHistoryStatImpl<DBPoint>();
			result.setData(data);
		} catch (IOException ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
		return result;
	}


	public OPHistoryStats<DBPoint> getHistoryStats(Collection<DBPoint> points, Date from, Date to,
			Integer interval) throws OPException {
		
		// Unlike getHistoryStat, null points are not filtered. A null element therefore throws a
		// NullPointerException here, before any connect is borrowed.
		Map<String, DBPoint> mapPN2Point = new HashMap<String, DBPoint>();
		String[] globalNames = new String[points.size()];
		int idx = 0;
		for(DBPoint point : points) {
			String globalName = point.getGlobalName();
			mapPN2Point.put(globalName, point);						
			globalNames[idx++] = globalName;
		}	

		
		OPHistoryStatsImpl<DBPoint> result = null;
		Map<DBPoint, OPStats[]> data = new HashMap<DBPoint, OPStats[]>();
		IOPConnect conn = getConnects().getConnect();
		try {
			interval = getInterval(from, to, interval);
			Map<String, OPStatData[]> mapGN2Stat = conn.getPointStats(
						globalNames, from, to, OPNetConst.STAT_DATA_SUMSTAT, interval);
			for( String globalName : mapGN2Stat.keySet()) {
				OPStatData[] statDatas = mapGN2Stat.get(globalName);
				OPStatsImpl[] statsArray = new OPStatsImpl[statDatas.length];
				idx = 0;
				for (OPStatData statData : statDatas) {
					// The cast holds because the request asked for STAT_DATA_SUMSTAT. The min and
					// max times are turned into Dates alongside the aggregates.
					OPSumStatData sumStatData = (OPSumStatData)statData;
					OPStatsImpl stats = new OPStatsImpl();
					stats.setAvg(sumStatData.getAvg());
					stats.setBeginning(new Date(sumStatData.getTime()));
					stats.setCavg(sumStatData.getCavg());
					stats.setMax(sumStatData.getMax());
					stats.setMin(sumStatData.getMin());
					stats.setSum(sumStatData.getSum());
					stats.setVariance(sumStatData.getVariance());
					stats.setLastMaxTime(new Date(sumStatData.getMaxTime()));
					stats.setLastMinTime(new Date(sumStatData.getMinTime()));
					stats.setStatus(sumStatData.getStatus());
					
					statsArray[idx++] = stats;
				}				
				DBPoint point = mapPN2Point.get(globalName);
				data.put(point, statsArray);
			}
			result = new OPHistoryStatsImpl<DBPoint>();
			result.setData(data);
		} catch (IOException ex) {
			throw new OPException(ex);
		} finally {
			getConnects().freeConnect(conn);
		}
		return result;
	}

	/**
	 * Wraps the single object in a list and reuses the batch form, so both forms behave the same.
	 */
	public void refresh(OPObject obj) throws OPException {
		List<OPObject> objs = new Vector<OPObject>();
		objs.add(obj);
		refresh(objs);
	}
	
	public void refresh(Collection<? extends OPObject> objs) throws OPException {
		// 按 ID 重新读静态记录
		IOPConnect conn = getConnects().getConnect();
		try {
			// Sends one request per object by ID. Objects whose record is gone keep their old
			// content, and every object must be an OPObjectImpl for the cast to work.
			for(OPObject obj : objs) {
				OPStaticInfo info = conn.getPointStaticInfo(obj.getID());
				if(info != null)
					((OPObjectImpl) obj).setStaticInfo(info);
			}
		} catch (IOException e) {
			throw new OPException(e);
		} finally {
			getConnects().freeConnect(conn);
		}
	}	
	
	public void refreshDatabases() throws OPException {
		
	}
	
	public void refreshNodes(OPDatabase database) throws OPException {
		
	}
	
	public void refreshPoints(DBNode node) throws OPException {
		
	}

	public List<OPAlarmData> getAlarm(Integer parentID) throws OPException {
		
		IOPConnect conn = getConnects().getConnect();
		try {
			// A null parent ID becomes 0 before the request. Current alarms are asked for with no
			// time range and the last argument true, while getAlarmHistory passes a range and
			// false.
			if( parentID == null ) parentID = 0; 
			List<AlarmData> alarms = conn.requestAlrmRecord( parentID, null, null, true );
			return toAlarmData(alarms);
			
		} catch (IOException e) {
			throw new OPException(e);
		} finally {
			getConnects().freeConnect(conn);
		}
	}

	public List<OPAlarmData> getAlarmHistory(Integer parentID, Date from, Date to)
			throws OPException {
		IOPConnect conn = getConnects().getConnect();
		try {
			// A null parent ID becomes 0 here too. This request passes the from and to range with
			// the last argument false.
			if( parentID == null ) parentID = 0; 
			List<AlarmData> alarms = conn.requestAlrmRecord( parentID, from, to, false );
			return toAlarmData(alarms);
			
		} catch (IOException e) {
			throw new OPException(e);
		} finally {
			getConnects().freeConnect(conn);
		}
	}
	
	/**
	 * Wraps each raw alarm record in an AlarmDataImpl, keeping the server's order.
	 */
	private List<OPAlarmData> toAlarmData(List<AlarmData> alarms) {
		List<OPAlarmData> result = new Vector<OPAlarmData>();
		for(AlarmData alarm : alarms) {
			AlarmDataImpl alarmImpl = new AlarmDataImpl();
			alarmImpl.setData(alarm);
			result.add(alarmImpl);
		}
		return result;
	}
	
	/**
	 * UDP sender created on the first sendData call. Its host and port are copied from the pool at
	 * that moment and are not updated afterwards.
	 */
	ProtocolUDP udp;
	public void sendData(Collection<? extends DBPoint> points)	throws OPException {
		if(udp == null) {
			udp = new ProtocolUDP();
			udp.setHost(getHost());
			udp.setPort(getPort());
		}
		udp.sendData(points);
	}
	
	/**
	 * Creates a new security object on each call, bound to this server.
	 */
	public OPSecurity getSecurity() {
		OPSecurityImpl security = new OPSecurityImpl();
		security.setServer(this);
		return security;
	}

}
