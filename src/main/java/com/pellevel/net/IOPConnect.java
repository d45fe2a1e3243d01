/*
 * Declares the client-side operations on one server connection: point metadata, real-time values,
 * history, statistics, nodes, databases and alarm records. Many lookups come in pairs, one keyed
 * by point name and one by numeric ID. Bulk forms return maps keyed the same way, or arrays. The
 * create* factories declare no IOException, unlike the calls that reach the server.
 */
package com.pellevel.net;

import com.pellevel.net.common.DData;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.security.OPSecurityProtocol;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 接口
 * 
 *
 */
public interface IOPConnect{

	SocketIO getSocketIO();
	
	OPDataBaseMetaData getDataBaseMetaData() ;
	
	long getServerTime()throws IOException;
	
	Map<String, OPStaticInfo> getPointStaticInfos(String[] pointNames)throws IOException;
	
	Map<Integer, OPStaticInfo> getPointStaticInfos( int[] ids ) throws IOException;

	OPStaticInfo getPointStaticInfo(String pointName)throws IOException;
	
	OPStaticInfo getPointStaticInfo( int id ) throws IOException ;
	
	OPStaticInfo updatePointStaticInfo(OPStaticInfo staticInfo)throws IOException;

	OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] staticInfos)throws IOException;

	OPStaticInfo modifyPointStaticInfo(OPStaticInfo staticInfo)throws IOException;
	
	OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] staticInfos)throws IOException;

	
	/**
	 * The two forms take the point type either as an int code or as a type-name string.
	 */
	OPStaticInfo createStaticInfo( int parentID,String pointName, int type);
	
	OPStaticInfo createStaticInfo( int parentID,String pointName, String type);

	OPNode[] insertNodes(OPNode[]  nodes) throws IOException;

	OPNode createNode(int parentNodeID, String childNodeName);

	OPNode insertNode(OPNode node)throws IOException ;

	OPStaticInfo insertPointStaticInfo(OPStaticInfo staticInfo)throws IOException;

	OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] staticInfos)throws IOException;

	int[] deletePointStaticInfos(String[] pointNames)throws IOException;

	int deletePointStaticInfo(String pointName)throws IOException;

	
	OPDynamicData createDynamicData(String type);

	/**
	 * Single forms return one int and bulk forms return an int array. The isSave overloads add a
	 * boolean flag.
	 */
	int insertPointDynamicData(int pointId, OPDynamicData dynamicData)throws IOException;

	int[] insertPointDynamicData(String[] pointNames, OPDynamicData[] dynamicDatas)throws IOException;
	
	int[] insertPointDynamicData(int[] ids, OPDynamicData[] dynamicDatas) throws IOException ;

	int insertPointDynamicData(int pointId, OPDynamicData dynamicData, boolean isSave)throws IOException;

	int updatePointDynamicData(int pointId, OPDynamicData dynamicData)throws IOException;

	
	int updatePointDynamicData(int pointId, OPDynamicData dynamicData, boolean isSave)throws IOException;

	OPDynamicData getPointDynamicData(String pointName) throws IOException;

	Map<String, OPDynamicData> getPointDynamicDatas(String[] pointName)throws IOException;

	
	OPDynamicData[] getPointDynamicDatasByIds( int[] ids) throws IOException ;
	
	OPDynamicData[] getPointDynamicDatas2(String[] pointName)throws IOException;
	
	DData[] getDDatas(String[] pointName)throws IOException;

	OPHisData createHisData(String type);
	
	/**
	 * History reads take a from/to range, a hisType and sometimes an interval. The Date[] form
	 * takes arrays of start and end dates instead of one range. getPointHistorys2 returns a map
	 * for each point, keyed by a long.
	 */
	Map<String, OPHisData[]> getPointHistorys(String[] pointNames, Date from, Date to, int hisType) throws IOException;

	/**
	 * This overload and getPointHistoryValue ask for a single record per point at one time.
	 */
	Map<String, OPHisData> getPointHistorys(String[] pointNames, Date time) throws IOException;

	Map<String, OPHisData[]> getPointHistorys(String[] pointNames, Date[] froms, Date[] tos, int hisTypes, int interval) throws IOException;

	Map<String, OPHisData[]> getPointHistorys(String[] pointNames, Date from, Date to, int hisTypes, int interval) throws IOException;
	
	Map<String, Map<Long, OPHisData>> getPointHistorys2(String[] pointNames, Date from, Date to, int hisTypes, int interval) throws IOException;

	OPHisData[] getPointHistory(String pointName, Date from, Date to, int hisType, int interval) throws IOException;

	OPHisData[] getPointHistory(String pointName, Date from, Date to, int hisType) throws IOException;

	OPHisData getPointHistoryValue(String pointName, Date time) throws IOException;

	/**
	 * An OPHisDeleteDelegate carries a point name and a from/to pair. The array form returns an
	 * int array.
	 */
	int deletePointHistorys(OPHisDeleteDelegate delegate) throws IOException;

	Map<String, OPStatData[]> getPointStats(String[] pointNames, Date from, Date to, int hisTypes)throws IOException;

	OPStatData[] getPointStat(String pointName, Date from, Date to, int hisTypes,int interval) throws IOException;

	OPStatData[] getPointStat(String pointName, Date from, Date to, int hisTypes)throws IOException;

	Map<String, OPStatData[]> getPointStats(String[] pointNames, Date from,Date to, int hisTypes, int interval) throws IOException;

	int updatePointHistory(String pointName, OPHisData[] hisDatas) throws IOException;

	int[] updatePointHistorys(Map<String, OPHisData[]> mapHisDatas)throws IOException;

	/**
	 * The cache overloads add a boolean. The ByID forms key the input map by point ID instead of
	 * by name.
	 */
	int[] insertPointHistorys(Map<String, OPHisData[]> mapHisDatas) throws IOException;
	
	int[] insertPointHistorys(Map<String, OPHisData[]> mapHisDatas,boolean cache) throws IOException;
	
	int[] insertPointHistorysByID(Map<Integer, OPHisData[]> mapHisDatas) throws IOException;
	
	int[] insertPointHistorysByID(Map<Integer, OPHisData[]> mapHisDatas,boolean cache) throws IOException;

	int[] deletePointHistorys(OPHisDeleteDelegate[] hisDeleteDelegates)	throws IOException;

	List<OPStaticInfo> getAllPointStaticInfosByDBName(String dbName) throws IOException;

	OPDB[] getDBs()throws IOException;

	OPNode[] getAllNodesByDBName(String dbName) throws IOException;

	OPNode getNodeByNodeName(String nodeName) throws IOException;

	OPStaticInfo[] getAllPointStaticInfosByNodeName(String nodeName)throws IOException;
	
	/**
	 * These are two opposite lookups for one database: ID to name, and name to ID.
	 */
	Map<Integer, String> getPointNamesMap( String dbName ) throws IOException;
	Map<String, Integer> getPointIdsMap( String dbName ) throws IOException;
	
	/**
	 * Alarm queries cover a date range for all points, for one point ID or for one point name,
	 * each with a boolean ticket flag.
	 */
	List<AlarmData> requestAlrmRecord( Date begin, Date end, boolean ticket )throws IOException;
	List<AlarmData> requestAlrmRecord( int id, Date begin, Date end, boolean ticket )throws IOException;
	List<AlarmData> requestAlrmRecord( String pointName, Date begin, Date end, boolean ticket )throws IOException;
	
	OPSecurityProtocol getOPSecurityProtocol();
	
	/**
	 * This is redeclared public with no throws clause, so an implementing class must declare a
	 * public finalize that throws no checked exception.
	 */
	void finalize();
}
