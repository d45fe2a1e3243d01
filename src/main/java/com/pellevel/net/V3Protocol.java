/*
 * Implements the client side of a request/response protocol over paired data streams. Most query
 * and update methods forward to helpers inherited from AbstractV3Protocol, while getServerTime,
 * getDBs and requestAlrmRecord build their own frames. Each hand-built call opens a request with
 * ConnectUtils.beginRequest, writes its arguments and closes it with endRequest. It then reads the
 * reply between beginResponse (or beginResponseWithoutCount) and endResponse. Because every call
 * shares both streams, each reply must be read to its last field before the next request, and
 * strings are decoded with the encoding from metaData.
 */
package com.pellevel.net;

import com.pellevel.net.common.OPPrimeKey;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.utils.ConnectUtils;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.ReaderUtils;
import com.pellevel.net.utils.UUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * V3协议实现
 * 
 */
public class V3Protocol extends AbstractV3Protocol {

	/**
	 * 连接构造函数
	 * 
	 * @param inStream
	 * @param outStream
	 */
	public V3Protocol(DataInputStream inStream, DataOutputStream outStream) {
		super(inStream, outStream);
	}

	/**
	 * 连接构造函数,制定主配置表
	 * 
	 * @param inStream
	 * @param outStream
	 * @param metaData
	 */
	public V3Protocol(DataInputStream inStream, DataOutputStream outStream,
			OPDataBaseMetaData metaData) {
		super(inStream, outStream, metaData);
	}

	@Override
	public long getServerTime() throws IOException {
		// The request carries no body, and the reply has no record count, so it is opened with
		// beginResponseWithoutCount.
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, 0, 1, 0);
		ConnectUtils.endRequest(out);

		ConnectUtils.beginResponseWithoutCount(in);
		// Server time arrives as int seconds; multiplying by the long 1000l gives milliseconds
		// without int overflow.
		long svrtime = 1000l * in.readInt();
		// The unused int must still be consumed so that endResponse sees the stream at the end of
		// the reply.
		in.readInt();// second field of the reply is not used
		ConnectUtils.endResponse(in);

		return svrtime;
	}

	@Override
	public Map<String, OPStaticInfo> getPointStaticInfos(String[] pointNames)
			throws IOException {
		return selectStaticInfo(pointNames);
	}

	@Override
	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] pointIDs)
			throws IOException {
		return selectStaticInfo(pointIDs);
	}

	@Override
	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		return updateStaticInfo(infos);
	}

	@Override
	public OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		return modifyStaticInfo(infos);
	}

	@Override
	public OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		return insertStaticInfo(infos);
	}

	@Override
	public int[] deletePointStaticInfos(OPPrimeKey[] keys) throws IOException {
		return deleteStaticInfo(keys);
	}

	@Override
	public int updatePointDynamicData(OPPrimeKey key, OPDynamicData data,
			boolean isWriteToDevice) throws IOException {
		return modifyDynamic(key, data, isWriteToDevice);
	}

	@Override
	public Map<String, OPDynamicData> getPointDynamicDatas(OPPrimeKey[] keys)
			throws IOException {
		return selectDynamic(keys);
	}

	@Override
	public OPDynamicData[] getPointDynamicDatas2(OPPrimeKey[] keys)
			throws IOException {
		return selectDynamic2(keys);
	}

	/**
	 * Sends the same modifyDynamic request as updatePointDynamicData.
	 */
	@Override
	public int insertPointDynamicData(OPPrimeKey key, OPDynamicData data,
			boolean isWriteToDevice) throws IOException {
		return modifyDynamic(key, data, isWriteToDevice);
	}

	@Override
	public Map<String, OPHisData[]> getPointHistorys(OPPrimeKey[] keys,
			Date from, Date to, int historyTypes, int interval)
			throws IOException {
		// One from/to pair is turned into per-key arrays by passing keys.length to
		// UUtils.getCopyArray, since selectHistory takes one start and one end per key.
		return selectHistory(keys, 0, historyTypes, UUtils.getCopyArray(from,
				keys.length), UUtils.getCopyArray(to, keys.length), interval);
	}

	@Override
	public Map<String, OPHisData[]> getPointHistorys(OPPrimeKey[] keys,
			Date from[], Date to[], int historyTypes, int interval)
			throws IOException {
		return selectHistory(keys, 0, historyTypes, from, to, interval);
	}

	@Override
	public Map<String, Map<Long, OPHisData>> getPointHistorys2(
			OPPrimeKey[] keys, Date from, Date to, int historyTypes,
			int interval) throws IOException {
		return selectHistory2(keys, 0, historyTypes, UUtils.getCopyArray(from,
				keys.length), UUtils.getCopyArray(to, keys.length), interval);
	}

	@Override
	public Map<String, OPStatData[]> getPointStats(OPPrimeKey[] keys,
			Date from, Date to, int historyType, int span) throws IOException {
		// Unlike the history queries, the single from and to dates go to selectStat unchanged.
		return selectStat(keys, 0, historyType, from, to, span);
	}

	@Override
	public int[] updatePointHistorys(Map<String, OPHisData[]> data)
			throws IOException {
		return modifyHistory(data, false);
	}

	@Override
	public int[] insertPointHistorys(Map<String, OPHisData[]> data)
			throws IOException {
		// Uses the same modifyHistory call, with bfromcache false, as updatePointHistorys.
		return modifyHistory(data, false);
	}
	
	@Override
	public int[] insertPointHistorys(Map<String, OPHisData[]> data, boolean bfromcache) throws IOException
	{
		return modifyHistory(data, bfromcache);
	}	

	@Override
	public int[] deletePointHistorys(OPHisDeleteDelegate[] deletes)
			throws IOException {
		return deleteHistory(deletes);
	}

	public OPDB[] getDBs() throws IOException 
	{
		ConnectUtils.beginRequest(out, OPNetConst.REQUEST_CMD_SELECT, OPNetConst.URL_ROOT_CHILD,
				0, 1);		// read all db
		// The int written after the request header is sent as is and is the request's only
		// argument.
		out.writeInt(16777215);
		ConnectUtils.endRequest(out);

		int count = ConnectUtils.beginResponse(in);
		// A negative count aborts before any record is read; a count of zero yields an empty
		// array.
		if (count < 0)
			throw new IOException("invalid record count: " + count);
		List<OPDB> dbs = new ArrayList<OPDB>();

		for (int i = 0; i < count; i++) 
		{
			// Each record is an int id followed by a name string and a description string, read in
			// that order.
			int id = in.readInt();
			String name = ReaderUtils.readUTF(in, metaData.getEncoding());
			String des = ReaderUtils.readUTF(in, metaData.getEncoding());
			dbs.add(new OPDB(id, name, des));

		}
		ConnectUtils.endResponse(in);
		return dbs.toArray(new OPDB[dbs.size()]);
	}

	@Override
	public OPNode[] getAllNodesByDBName(OPPrimeKey key) throws IOException 
	{
		OPStaticInfo[] infos = this.selectChildStaticInfo(key);

		List<OPNode> nodes = new ArrayList<OPNode>();

		// Returns null, not an empty array, when the key has no children, so callers must check
		// for null.
		if (infos.length <= 0)
			return null;

		for (int i = 0; i < infos.length; i++) 
		{

			// template 17 entries are skipped
			if (infos[i].getTemplateID() == OPNetConst.SYSTEM_TYPE_ID) 
			{
				continue;
			} else
				nodes.add(new OPNode(metaData, infos[i].getBytes()));
		}
		return nodes.toArray(new OPNode[nodes.size()]);
	}

	/**
	 * 根据节点名取节点
	 * 
	 * @param key
	 * @return
	 * @throws java.io.IOException
	 */
	@Override
	public OPNode getNodeByNodeName(OPPrimeKey key) throws IOException 
	{
		// Only key.name is used, so a key built from an id alone looks up a null name; a missing
		// map or a missing entry yields null.
		Map<String, OPStaticInfo> map = this.getPointStaticInfos(new String[] { key.name });
		if (map == null || map.get(key.name) == null)
			return null;
		else 
		{
			OPStaticInfo info = map.get(key.name);
			return new OPNode(metaData, info.getBytes());
		}
	}

	@Override
	public OPStaticInfo[] getAllPointStaticInfosByNodeName(OPPrimeKey key)
			throws IOException {
		return this.selectChildStaticInfo(key);
	}

	@Override
	public Map<Integer, String> getPointNamesMap(OPPrimeKey key)
			throws IOException {
		return this.selectChildIDName(key);
	}

	@Override
	public List<AlarmData> requestAlrmRecord(OPPrimeKey key, Date beginTime, Date endTime, boolean readNewAlarm)
			throws IOException {
		ConnectUtils.beginRequest(out,OPNetConst.REQUEST_CMD_SELECT,OPNetConst.URL_CHILD_ALARM,OPProtocolUtils.getPrimeKeyFlag(key),1);	
		// The first int selects the mode: 0 asks for new alarms and sends no time range, while 1
		// asks for the range between beginTime and endTime.
		out.writeInt((readNewAlarm) ? 0 : 1);
        if(!readNewAlarm){
        	if(isSupportTMFieldMs()){
    			// With millisecond time fields the bounds are sent as double seconds, so 1500 ms
    			// becomes 1.5. Otherwise they are sent as int seconds, truncated toward zero.
    			out.writeDouble(beginTime.getTime() / 1000.0);
    			out.writeDouble(endTime.getTime() / 1000.0);
    		}else{
    			out.writeInt((int)(beginTime.getTime() / 1000L));
    			out.writeInt((int)(endTime.getTime() / 1000L));    			
    		}
        }
        OPProtocolUtils.writePrimeKeyFlag(out, key,metaData.getEncoding());
		ConnectUtils.endRequest(out);
		
		int count = ConnectUtils.beginResponse(in);
		if (count < 0)
			throw new IOException("invalid record count: " + count);
		List<AlarmData> result = new ArrayList<AlarmData>();
		// Each alarm record has a fixed size, 36 bytes in millisecond mode and 24 otherwise. It is
		// read whole with readFully before AlarmData parses it.
		int alarm_length=isMillisecond()?36:24;
		for (int i = 0; i < count; i++) {
			  byte[] buf = new byte[alarm_length];
			  in.readFully(buf,0,alarm_length);
			  result.add(new AlarmData(buf));
		}
		
		ConnectUtils.endResponse(in);
		return result;

	}

	@Override
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> data,
			boolean bfromcache) throws IOException {
		return modifyHistory(data, bfromcache);
	}
}
