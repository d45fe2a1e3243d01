/*
 * Declares package-private protocol operations that mirror much of IOPConnect but address points
 * by OPPrimeKey instead of bare names or IDs. Metadata has a separate load call and getter.
 * isSupportTMFieldMs reports a boolean about millisecond TM fields.
 */
package com.pellevel.net;

import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

interface IOPProtocol {
	void loadDataBaseMetaData() throws IOException ;
	OPDataBaseMetaData getDataBaseMetaData();
	
	boolean isSupportTMFieldMs();
	
	long getServerTime( ) throws IOException ;
	
	Map<String,OPStaticInfo> getPointStaticInfos(String[] pointNames)throws IOException;
	Map<Integer,OPStaticInfo> getPointStaticInfos( int[] ids ) throws IOException;

	int[] deletePointStaticInfos(final OPPrimeKey[] pointNames) throws IOException;
	OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] staticInfos) throws IOException ;
	OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] staticInfos) throws IOException ;
	OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] staticInfos) throws IOException ;
	
	/**
	 * Real-time writes carry an isSave or isSelf flag. modifyPointDynamicData takes several keys
	 * and data objects in one call.
	 */
	int insertPointDynamicData(final OPPrimeKey pointName,OPDynamicData dd,boolean isSave)throws IOException;
	int[] modifyPointDynamicData( final OPPrimeKey[] pointNames, OPDynamicData[] dynamicDatas,boolean isSave) throws IOException ;
	int updatePointDynamicData(final OPPrimeKey pointName,final OPDynamicData dynamicData,boolean isSelf)throws IOException;
	Map<String, OPDynamicData> getPointDynamicDatas(OPPrimeKey[] primeKeys) throws IOException ;
	OPDynamicData[] getPointDynamicDatas2(OPPrimeKey[] primeKeys)throws IOException;
	
	/**
	 * History and statistics calls take count and interval where IOPConnect takes hisType and
	 * interval. The Date[] overload takes separate start and end arrays.
	 */
	Map<String, OPHisData[]> getPointHistorys( final OPPrimeKey[] primeKeys,final Date from,final Date to, int count, int interval )throws IOException;
	Map<String, Map<Long,OPHisData>> getPointHistorys2( final OPPrimeKey[] primeKeys,final Date from,final Date to, int count, int interval )throws IOException ; 
	Map<String, OPHisData[]> getPointHistorys(OPPrimeKey[] pointNames, Date[] froms, Date[] tos, int count, int interval)throws IOException;
	int[] deletePointHistorys( final OPHisDeleteDelegate[] hisDeleteDelegates )throws IOException ;
	int[] updatePointHistorys( Map<String, OPHisData[]> hisDatas )throws IOException ;
	/**
	 * History inserts work by name, and the cache overloads work by name or by ID. Each returns an
	 * int array.
	 */
	int[] insertPointHistorys( Map<String, OPHisData[]> hisDatas )throws IOException ;
	int[] insertPointHistorys( Map<String, OPHisData[]> hisDatas,boolean cache )throws IOException ;
	int[] insertPointHistorysByID( Map<Integer, OPHisData[]> hisDatas,boolean cache )throws IOException ;
	
	Map<String,OPStatData[]> getPointStats( OPPrimeKey[] pointNames, Date from, Date to, int count, int interval )throws IOException;
	
	OPDB[] getDBs( )throws IOException;
	OPNode[] getAllNodesByDBName(final OPPrimeKey primeKey)throws IOException;
	OPNode getNodeByNodeName(final OPPrimeKey primeKey)throws IOException ;
	OPStaticInfo[] getAllPointStaticInfosByNodeName(final OPPrimeKey primeKey)throws IOException;
	/**
	 * Maps IDs to names for the database that the key names.
	 */
	Map<Integer,String> getPointNamesMap( final OPPrimeKey primeKey ) throws IOException;
	
	/**
	 * Returns alarm records for one key over a date range, with a ticket flag.
	 */
	List<AlarmData> requestAlrmRecord( OPPrimeKey primeKey, Date begin, Date end, boolean ticket )throws IOException;
	
}
