/*
 * Keeps a file-backed cache of nodes and their points on top of the inherited server, reading and
 * writing records through memory-mapped regions of one file per parent ID. Each cache file starts
 * with a 4-byte record count followed by fixed-size records; each record is a leading byte written
 * as 0, then the object's bytes, and for points a fixed expression frame. getNodes and getPoints
 * download from the superclass when no file exists and otherwise load from the file, building
 * DBNodeImplMM and DBPointImplMM objects that each hold their own mapped slice. Insert and delete
 * calls also go to the superclass and then update the file, the node list and the point indexes,
 * so lookups see data only after initialize or getNodes/getPoints has run.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.OPSessionConnects;
import com.pellevel.net.oo.DBNode;
import com.pellevel.net.oo.DBPoint;
import com.pellevel.net.oo.OPDatabase;
import com.pellevel.net.oo.OPDatabaseMetadata;
import com.pellevel.net.oo.OPException;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OPServerImplMM extends OPServerImpl {

	/**
	 * Builds <cache dir>/<host>_<port>/<parentID>, so node files (keyed by database ID) and point
	 * files (keyed by node ID) share one directory per server; host "h", port 12 and ID 7 give
	 * ".../h_12/7".
	 */
	protected String getCacheFilePath(int parentID){		
		OPSessionConnects conns = this.getConnects();
		String host = conns.getHost();
		String port = conns.getPort() + "";
		String dbName = host + "_" + port;
		
		return Configurations.getInstance().getCacheFilePath() + File.separator + dbName + File.separator + parentID;
	}
	
	/**
	 * Creates the parent directories and an empty file if absent; an existing file is left as is,
	 * and an IOException is only printed.
	 */
	protected void createCacheFile(int parentID){
		String path = getCacheFilePath(parentID);
		
		File file = new File(path);		
		file.getParentFile().mkdirs();				
		
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	protected boolean hasCache(int parentID){
		String path = getCacheFilePath(parentID);
		
		File file = new File(path);
		return file.exists();
	}
	
	
	/**
	 * Maps [position, position + size) of the cache file read-write; the mapping stays usable
	 * after the file is closed in finally, and mapping past the end grows the file, which is how
	 * inserts append records. Returns null on IOException.
	 */
	protected MappedByteBuffer getMappedByteBuffer(int parentID, int position, long size){
		String path = getCacheFilePath(parentID);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "rw");
			FileChannel fc = raf.getChannel();			
			return fc.map(FileChannel.MapMode.READ_WRITE, position, size);				
		} catch (IOException ex) {			
			ex.printStackTrace();
			return null;
		}finally{
			if(raf != null) {
				try {
					raf.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Holds the single node list for this server; loadNodes fills it, insertNode and deleteNode
	 * update it, and every getNode lookup scans it, so it must be loaded before those run.
	 */
	protected List<DBNode> nodeCached ;
	
	/**
	 * Writes every node from the superclass into the database's file, then reloads nodeCached from
	 * it; with a node totalLength of 99 each record is 100 bytes, so three nodes map 4 + 3 * 100 =
	 * 304 bytes.
	 */
	protected synchronized void downloadNodes(int databaseID){
		this.createCacheFile(databaseID);		
		
		OPDatabase database = super.getDatabase(databaseID);
		List<DBNode> nodes = super.getNodes(database);
		
		OPDatabaseMetadata dbmeta = this.getDatabaseMetadata();
		OPMetadata nodeMeta = dbmeta.getMetadata(OPMetadata.OBJECT_NODE, OPMetadata.STYLE_STATIC);
		
		int nodeByteSize = nodeMeta.getTotalLength() + 1;
		int nodeCount = nodes.size();
		
		final int SIZE_INT = 4;
		
		int mappedSize = SIZE_INT + nodeByteSize * nodeCount;
		MappedByteBuffer mbb = this.getMappedByteBuffer(databaseID, 0, mappedSize);
		mbb.putInt(nodeCount);
		
		for(DBNode node : nodes){
			// The leading byte of each record is written as 0 before the node bytes; loadNodes
			// later keeps only records whose isDeleted() is false.
			mbb.put((byte)0);
			byte[] bytes = node.getBytes();
			mbb.put(bytes);
		}				
		
		this.loadNodes(databaseID);
	}
	
	/**
	 * Replaces nodeCached with a new Vector when the file exists, reading the count from the first
	 * 4 bytes and mapping each record separately at 4 + i * recordSize; if the file is missing
	 * nodeCached is left unchanged.
	 */
	protected synchronized void loadNodes(int parentID) {
		
		String path = getCacheFilePath(parentID);
		File file = new File(path);
		if(file.exists()){
			nodeCached = new Vector<DBNode>();
			OPDatabaseMetadata databaseMetadata = this.getDatabaseMetadata();
			OPMetadata metadata = databaseMetadata.getMetadata(OPMetadata.OBJECT_NODE, OPMetadata.STYLE_STATIC);			
			
			OPMetadataImpl metadataImpl = (OPMetadataImpl)metadata;
			OPSchemeNodeTemplate template = metadataImpl.getTemplate();
			
			int position = 0;
			int size = 4;
			MappedByteBuffer mbb = this.getMappedByteBuffer(parentID, position, size);			
			int nodeCount = mbb.getInt(0);			
			int nodeByteSize = template.getTotalLength() + 1;
			
			position += size;
			for(int i = 0;i < nodeCount;i++){
				// Each node gets its own mapped slice, so later reads and writes on the node go
				// straight to its record in the file.
				mbb = this.getMappedByteBuffer(parentID, position, nodeByteSize);
				DBNodeImplMM nodeMM = new DBNodeImplMM();
				nodeMM.setMappedByteBuffer(mbb);
				nodeMM.setFieldTemplate(template);
				nodeMM.setServer(this);
				
				if(!nodeMM.isDeleted()) {
					nodeCached.add(nodeMM);
				}
				
				position += nodeByteSize;
			}			
		}
	}

	/**
	 * nodeCached is one list, so once it is filled it is returned for any database whose cache
	 * file exists; a missing file always triggers a fresh download.
	 */
	@Override
	public List<DBNode> getNodes(OPDatabase database) {
		int parentID = database.getID();		
		if(this.hasCache(parentID)){
			if(nodeCached == null) {
				this.loadNodes(parentID);		
			}
		}else {
			this.downloadNodes(parentID);
		}				
		
		return nodeCached;
	}

	@Override
	public void deleteNode(Collection<DBNode> nodes) throws OPException {
		// A null or empty collection returns before the superclass is called.
		if(nodes == null || nodes.size() == 0) {
			return;
		}
		
		for(DBNode node : nodes){
			if(node == null) {
				continue;
			}
			
			// Only cached nodes are changed locally: the record is flagged deleted, dropped from
			// nodeCached, and the node's points file is deleted; if deletion fails, its count is
			// set to 0 so loadPoints reads no points.
			if(node instanceof DBNodeImplMM) {
				int nodeID = node.getID();
				
				DBNodeImplMM nodeMM = (DBNodeImplMM)node;
				nodeMM.setDeleted(true);
				nodeCached.remove(nodeMM);
				
				String pointsFile = this.getCacheFilePath(nodeID);				
				File file = new File(pointsFile);
				if(!file.delete()) {
					MappedByteBuffer mbb = this.getMappedByteBuffer(nodeID, 0, 4);
					mbb.putInt(0, 0);
				}
			}
		}
		
		// The superclass receives the whole collection, including nodes that are not DBNodeImplMM.
		super.deleteNode(nodes);
	}

	@Override
	public void refreshNodes(OPDatabase database) throws OPException {	
		int id = database.getID();
		this.downloadNodes(id);
	}
	
	/**
	 * Appends the nodes to the file of OPDatabase.DB_ID only after the superclass insert returns,
	 * so a throwing insert leaves the cache untouched. With 5 cached nodes and 100-byte records,
	 * the first new record goes at 4 + 5 * 100 = 504.
	 */
	@Override
	public void insertNode(Collection<DBNode> nodes) throws OPException {
		final int databaseID = OPDatabase.DB_ID;
		super.insertNode(nodes);		
		
		OPDatabaseMetadata dbmeta = this.getDatabaseMetadata();		
		OPMetadata meta = dbmeta.getMetadata(OPMetadata.OBJECT_NODE, OPMetadata.STYLE_STATIC);
		
		MappedByteBuffer mbb = this.getMappedByteBuffer(databaseID, 0, 4);		
		int cachedNodeCount = mbb.getInt(0);
		int insertNodeCount = nodes.size();
		
		int totalNodeCount = cachedNodeCount + insertNodeCount;
		
		// The relative putInt at the fresh buffer's position 0 overwrites the count with the new
		// total before the records are appended.
		mbb.putInt(totalNodeCount);
		
		int nodeByteSize = 1 + meta.getTotalLength();		
		
		int position = 4 + cachedNodeCount * nodeByteSize; 
		for(DBNode node : nodes) {
			// Mapping at a position past the end grows the file to hold the new record.
			mbb =  this.getMappedByteBuffer(databaseID, position, nodeByteSize);
			mbb.position(0);
			mbb.put((byte)0);			
			mbb.put(node.getBytes());
			
			//add to cache
			DBNodeImplMM nodeMM = new DBNodeImplMM();
			nodeMM.setMetadata(meta);
			nodeMM.setMappedByteBuffer(mbb);
			nodeMM.setServer(this);
			
			nodeCached.add(nodeMM);
			
			position += nodeByteSize;
		}
		
			
	}

	@Override
	public synchronized DBNode getNode(int id) {
		for(DBNode node : nodeCached){
			if(node.getID() == id) {
				return node;
			}
		}
		return null;
	}

	@Override
	public DBNode getNode(String globalName) {
		// Only the text after the last dot is matched, ignoring case: "a.b.Pump" finds a node
		// named "PUMP"; a name with no dot is used whole, since lastIndexOf gives -1.
		int idxDot = globalName.lastIndexOf('.');
		String name = globalName.substring(idxDot + 1);
		
		for(DBNode node : nodeCached){
			if(node.getName().equalsIgnoreCase(name)){
				return node;
			}
		}		
		return null;		
	}

	@Override
	public List<DBNode> getNodesByID(Collection<Integer> ids) {
		List<DBNode> result = new Vector<DBNode>();
		for(Integer id : ids){
			DBNode node = this.getNode(id);
			if(node != null) {
				result.add(node);
			}
		}
		return result;
	}

	@Override
	public List<DBNode> getNodesByName(Collection<String> globalNames) {
		List<DBNode> result = new Vector<DBNode>();
		for(String globalName : globalNames){
			DBNode node = this.getNode(globalName);
			if(node != null) {
				result.add(node);
			}
		}
		return result;
	}
	
	
	/**
	 * Writes exactly SIZE_EX bytes: shorter expressions are padded with zeros, and if the charset
	 * is unsupported a zero-filled frame is still written so the record length stays fixed.
	 */
	protected void putEx(DBPoint point, MappedByteBuffer mbb, String charSet){
		byte[] exByteFrame = new byte[DBPointImplMM.SIZE_EX];
		String ex = point.getExpression();
		try {
			byte[] exBytes = ex.getBytes(charSet);
			// 长的表达式截到帧长, 同 DBPointImplMM.setExpression
			System.arraycopy(exBytes, 0, exByteFrame, 0, Math.min(exBytes.length, DBPointImplMM.SIZE_EX));			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		mbb.put(exByteFrame);
	}
	
	/**
	 * Fetches the node's points from the superclass, writes them to the node's file and reloads
	 * them; getNode(parentID) must find the node in nodeCached. Each record is 1 + totalLength +
	 * SIZE_EX bytes.
	 */
	protected synchronized void downloadPoints(int parentID) throws OPException {
		this.createCacheFile(parentID);		
		
		DBNode node = this.getNode(parentID);
		List<DBPoint> points = super.getPoints(node);		
		
		OPDatabaseMetadata dbmeta = this.getDatabaseMetadata();
		OPMetadata pointMeta = dbmeta.getMetadata(OPMetadata.OBJECT_AX, OPMetadata.STYLE_STATIC);
		
		int pointByteSize = pointMeta.getTotalLength() + 1  + DBPointImplMM.SIZE_EX;
		int pointCount = points.size();
		
		final int SIZE_INT = 4;
		
		int mappedSize = SIZE_INT + pointByteSize * pointCount;
		MappedByteBuffer mbb = this.getMappedByteBuffer(parentID, 0, mappedSize);
		mbb.putInt(pointCount);
		
		
		for(DBPoint point : points){
			mbb.put((byte)0);
			byte[] bytes = point.getBytes();
			mbb.put(bytes);
			this.putEx(point, mbb, pointMeta.getCharSet());
		}				
		
		this.loadPoints(parentID);				
	}
		
	protected boolean needUpdateNodes(int databaseID){
		return true;
	}
	
	/**
	 * Point lists per node ID; the value is null when loadPoints found no file.
	 */
	Map<Integer, List<DBPoint>> mapNode2PointCached = new HashMap<Integer, List<DBPoint>>();
	/**
	 * Indexes of every live loaded or inserted point by ID and by global name; a later point with
	 * the same ID or name replaces the earlier entry.
	 */
	Map<Integer, DBPoint> mapID2Point = new HashMap<Integer, DBPoint>();
	Map<String, DBPoint> mapPN2Point = new HashMap<String, DBPoint>();
	
	@Override
	public void initialize() {		
		super.initialize();
		
		OPDatabase db = this.getDatabase(OPDatabase.DB_ID);
		List<DBNode> nodes = this.getNodes(db);				
		for(DBNode node : nodes){
			int nodeID = node.getID();
			try {
				this.downloadPoints(nodeID);
			} catch (OPException e) {				
				e.printStackTrace();
			}
		}						
	}
	
	/**
	 * Reads the node's point file the same way loadNodes reads nodes, indexing each live point;
	 * the list stored for parentID replaces any earlier one and is null when no file exists.
	 */
	protected synchronized void loadPoints(int parentID) {		
		List<DBPoint> result = null;
		String path = getCacheFilePath(parentID);
		File file = new File(path);
		if(file.exists()){
			result = new Vector<DBPoint>();
			
			OPDatabaseMetadata databaseMetadata = this.getDatabaseMetadata();
			OPMetadata metadata = databaseMetadata.getMetadata(OPMetadata.OBJECT_AX, OPMetadata.STYLE_STATIC);			
			
			OPMetadataImpl metadataImpl = (OPMetadataImpl)metadata;
			OPSchemeNodeTemplate template = metadataImpl.getTemplate();
			
			int position = 0;
			int size = 4;
			MappedByteBuffer mbb = this.getMappedByteBuffer(parentID, position, size);			
			int pointCount = mbb.getInt(0);			
			int pointByteSize = template.getTotalLength() + 1 + DBPointImplMM.SIZE_EX;
			
			position += size;
			for(int i = 0;i < pointCount;i++){
				mbb = this.getMappedByteBuffer(parentID, position, pointByteSize);
				DBPointImplMM pointMM = new DBPointImplMM();
				pointMM.setMappedByteBuffer(mbb);
				
				// The byte at offset 10 of the record, counting the leading byte, is passed to
				// getMetadataID to pick this point's metadata, so points in one file may use
				// different metadata.
				int rt = mbb.get(10);
				int metadataID = DBPointImpl.getMetadataID(rt);				
				OPMetadata pointMeta = databaseMetadata.getMetadata(metadataID, OPMetadata.STYLE_STATIC);
				pointMM.setMetadata(pointMeta);
				pointMM.setServer(this);
				
				if(!pointMM.isDeleted()) {
					result.add(pointMM);
					this.addPointIndex(pointMM);
				}
				
				position += pointByteSize;
			}			
		}
		
		mapNode2PointCached.put(parentID, result);
	}			
	
	
	protected void addPointIndex(DBPointImplMM pointMM){
		int id = pointMM.getID();
		String globalName = pointMM.getGlobalName();
		
		this.mapID2Point.put(id, pointMM);
		this.mapPN2Point.put(globalName, pointMM);
	}

	/**
	 * Loads the file only when the node's list is not yet in the map and downloads when no file
	 * exists; it returns whatever the map holds afterwards, which is null if downloading threw.
	 */
	@Override
	public List<DBPoint> getPoints(DBNode node) {
		int parentID = node.getID();
		
		List<DBPoint> pointCached = null;
		if(this.hasCache(parentID)){
			pointCached = this.mapNode2PointCached.get(parentID);
			if(pointCached == null) {
				this.loadPoints(parentID);		
			}
		}else {
			try {
				this.downloadPoints(parentID);
			} catch (OPException e) {				
				e.printStackTrace();
			}
		}				
		
		pointCached = this.mapNode2PointCached.get(parentID);
		
		return pointCached;
	}

	@Override
	public void deletePoint(Collection<DBPoint> points) throws OPException {
		if(points == null || points.size() == 0) {
			return;
		}
		
		// The superclass delete runs first, so if it throws, no local record or index changes.
		super.deletePoint(points);
		
		for(DBPoint point : points){
			if(point instanceof DBPointImplMM) {				
				DBPointImplMM pointMM = (DBPointImplMM)point;
				pointMM.setDeleted(true);
				
				int id = pointMM.getID();
				String globalName = pointMM.getGlobalName();												
				
				this.mapID2Point.remove(id);
				this.mapPN2Point.remove(globalName);
				// The parent's list must already be in mapNode2PointCached, as it is after
				// getPoints or initialize for that node.
				this.mapNode2PointCached.get(pointMM.getParentID()).remove(pointMM);
			}
		}
	}

	@Override
	public void refreshPoints(DBNode node) throws OPException {		
		int id = node.getID();
		downloadPoints(id);
	}

	@Override
	public void insertPoint(Collection<DBPoint> points)	throws OPException {
		
		super.insertPoint(points);
		
		for(DBPoint point : points) {
			OPMetadata meta = point.getMetadata();
			int parentID = point.getParentID();
			
			MappedByteBuffer mbb = this.getMappedByteBuffer(parentID, 0, 4);		
			int cachedPointCount = mbb.getInt(0);
			// each iteration appends a single point to its node's file
			int insertPointCount = 1;
			
			int totalPointCount = cachedPointCount + insertPointCount;
			
			// The absolute putInt writes the new count at offset 0 before the record is appended.
			mbb.putInt(0, totalPointCount);
			
			int pointByteSize = 1 + meta.getTotalLength() + DBPointImplMM.SIZE_EX;		
			
			int position = 4 + cachedPointCount * pointByteSize; 
			mbb =  this.getMappedByteBuffer(parentID, position, pointByteSize);
			mbb.position(0);
			mbb.put((byte)0);			
			byte[] pointBytes = point.getBytes();
			mbb.put(pointBytes);
			this.putEx(point, mbb, meta.getCharSet());
			
			//add to cached
			DBPointImplMM pointMM = new DBPointImplMM();
			pointMM.setMetadata(meta);
			pointMM.setMappedByteBuffer(mbb);
			pointMM.setServer(this);
					
			this.addPointIndex(pointMM);
			
			List<DBPoint> pointCached = this.mapNode2PointCached.get(parentID);
			if(pointCached == null) {
				// 结点的测点未载入过(如新插入的结点): 从文件载入, 其中已有此点
				this.loadPoints(parentID);
			} else {
				pointCached.add(pointMM);
			}
		}						
	}

	/**
	 * Lookups use only the indexes, so a point is found only after its node's points were loaded
	 * or inserted.
	 */
	@Override
	public DBPoint getPoint(int id) {
				
		return this.mapID2Point.get(id);
	}

	@Override
	public DBPoint getPoint(String globalName) {
				
		return this.mapPN2Point.get(globalName);
	}

	@Override
	public List<DBPoint> getPointsByID(Collection<Integer> ids) {
		List<DBPoint> result = new Vector<DBPoint>();
		for(Integer id : ids){
			DBPoint point = this.getPoint(id);
			if(point != null) {
				result.add(point);
			}
		}
		return result;
	}

	@Override
	public List<DBPoint> getPointsByName(Collection<String> globalNames) {
		List<DBPoint> result = new Vector<DBPoint>();
		for(String globalName : globalNames){
			DBPoint point = this.getPoint(globalName);
			if(point != null) {
				result.add(point);
			}
		}
		return result;
	}
	
}
