/*
 * Wraps one pooled SocketIO as a client connection to the server. setSocket must run first: under
 * the socket's lock it builds the data streams, logs in when the server supports authentication,
 * and creates a V3Protocol bound to the database metadata. Authentication support and metadata are
 * cached on the owning OPPooledConnects, so the pool probes and downloads them once and later
 * sockets reuse them. Most public methods check their arguments, log and return null or -1 on bad
 * input, and otherwise forward to the protocol while holding the socketIO monitor, so calls made
 * through this class do not interleave on one stream.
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
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * 
 * 池化连接，封装了与服务器进行交互的功能，以及建立连接之前所需要的准备工作（鉴权、加载元数据） <br> 
 * 此连接支持鉴权
 * 
 * 功能说明:
 * <br>①，数据接口封装，并对协议转换
 * 
 *
 */
class OPPooledConnect implements IOPConnect
{	
	/**
	 * Set by setSocket, either loaded from the server or taken from the pool's cache; the create*
	 * factory methods bind new objects to it, so they need setSocket (or setMetaData) to have run
	 * first.
	 */
	private OPDataBaseMetaData metaData;
	/**
	 * Created in setSocket over the current in/out streams; every remote call goes through it.
	 */
	private IOPProtocol opProtocol;
	/**
	 * Either plain buffered streams or OPInputStream/OPOutputStream wrappers, depending on whether
	 * the pool detected authentication support; see setStream.
	 */
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * Shared monitor: every remote call synchronizes on it, which requires setSocket to have run
	 * and destroy not to have run.
	 */
	private SocketIO socketIO;
	
	
	/**
	 * Built last in setSocket over the same streams as opProtocol, so it shares the socket with
	 * the data requests.
	 */
	private OPSecurityProtocol opSecurityProtocol;
	

	
	public SocketIO getSocketIO(){
		return socketIO;
	}
	
	/**
	 * Only runs destroy, which closes nothing, and then the superclass finalizer; a Throwable from
	 * the superclass is printed rather than rethrown.
	 */
	@Override
	public void finalize(){
		destroy();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only clears references; no stream or socket is closed here. After this call any method that
	 * locks on socketIO fails, because the monitor object is gone.
	 */
	public void destroy(){
		socketIO=null;
		opProtocol=null;
		in=null;
		out=null;
		metaData=null;
		opSecurityProtocol=null;
	}
	
	/**
	 * The whole setup runs under the socket's lock so two wrappers over the same SocketIO cannot
	 * log in or load metadata at the same time. The login flag on socketIO decides the path: the
	 * first use authenticates and builds a fresh protocol, and later uses only rebuild streams.
	 */
	public void setSocket(OPPooledConnects parent,SocketIO socketIO) throws IOException, UsersException{
		this.socketIO=socketIO;
		
		synchronized(socketIO){
			if (!socketIO.isLogined())
			{//尚未登录：建立读写流、登录并加载元数据
				// Boolean field used as a three-way flag: null means not yet probed, so the 100 ms
				// probe runs once per pool, not once per socket.
				if (parent.hasACL==null){
					parent.hasACL= hasACL(socketIO.getChannel());	
				}
				// Streams must exist, and authentication must succeed, before the protocol is
				// created on them; if login fails, setStream closes the streams and throws, so
				// login(true) below is never reached.
				setStream(parent,socketIO,true);
				
				if (socketIO.isConnected()){
					opProtocol = null;					
					// The first connected socket in the pool downloads the metadata and stores it
					// on the parent, and every later socket passes the cached copy to the protocol
					// instead of asking the server again.
					if (parent.metaData == null){
						opProtocol = new V3Protocol(in,out);
						opProtocol.loadDataBaseMetaData();
						metaData=opProtocol.getDataBaseMetaData();
						parent.metaData=metaData;
					}else{
						opProtocol = new V3Protocol(in,out,parent.metaData);		
						metaData=opProtocol.getDataBaseMetaData();
					}					
				}
				// Marks the socket so the next setSocket call on it takes the else branch and
				// skips authentication and metadata loading.
				socketIO.login(true);
			}else{
				// Already logged in: only new stream wrappers are built, with needLogin false so
				// no credentials are sent again, and the pool's cached metadata is reused.
				setStream(parent,socketIO,false);
				opProtocol = new V3Protocol(in,out,parent.metaData);		
				metaData=parent.metaData;
			}
			
			opSecurityProtocol=new OPSecurityProtocol(in,out);
		}
	}
	/**
	 * 根据是否支持鉴权设置读写流
	 * @param parent 连接池
	 * @param socketIO 底层连接
	 * @param needLogin 是否需要鉴权登录
	 */
	private void setStream(OPPooledConnects parent,SocketIO socketIO,boolean needLogin) throws IOException, UsersException{
		// Unboxes the pool's Boolean, so this relies on setSocket having filled it in before the
		// call.
		if (parent.hasACL)
		{
			out = new DataOutputStream(new OPOutputStream(new BufferedOutputStream(socketIO.getOutputStream())));
			in = new DataInputStream(new OPInputStream(new BufferedInputStream(socketIO.getInputStream())));
			if(needLogin){
				AuthorizedInfo info = new AuthorizedInfo();
				info.setUser(parent.getUser());
				info.setPassword(parent.getPassword());
				// The credentials come from the pool; a negative return is treated as rejection,
				// which closes both streams and raises UsersException naming the user.
				int rv = AuthorityProxy.login(in, out, info);
				if(rv < 0){
					in.close();
					out.close();
					throw new UsersException("User:" + parent.getUser() + " can't connect the host.");
				}
			}
		}else
		{
			out = new DataOutputStream(new BufferedOutputStream(socketIO.getOutputStream()));
			in = new DataInputStream(new BufferedInputStream(socketIO.getInputStream()));
		}
	}
	/**
	 * 是否支持鉴权：服务器在100毫秒内主动发送数据则认为支持
	 * @param sc
	 * @throws IOException
	 */
	private Boolean hasACL(SocketChannel sc) throws IOException{
		// The probe needs non-blocking mode because a channel can register with a Selector only
		// when non-blocking; select waits at most 100 ms, and a ready count above zero means the
		// server sent bytes before the client wrote anything.
		sc.configureBlocking(false);
		Selector sel = Selector.open();
		sc.register(sel, SelectionKey.OP_READ);
		int rv = sel.select(100);
		boolean hasACL = (rv > 0)?true:false;
		// Closing the selector deregisters the channel, and blocking mode is restored before
		// returning, because the stream-based I/O that follows expects a blocking channel.
		sel.close();
		sc.configureBlocking(true);
		return new Boolean(hasACL);
	}
	
	/**
	 * 获取输出流
	 */	
	public DataOutputStream getOutStream(){
		return out;
	}
	/**
	 * 获取输入流
	 */
	public DataInputStream getInStream(){
		return in;
	}
	
	/**
	 * The server round trip runs under the socket lock; getDDatas uses this as the timestamp for
	 * timed-out points.
	 */
	@Override
	public long getServerTime() throws IOException {
		long serverTime;
		synchronized(socketIO){
			serverTime=opProtocol.getServerTime();
		}
		return serverTime;
	}
	@Override
	public OPDataBaseMetaData getDataBaseMetaData() {
		return metaData;
	}
	@Override
	public Map<String, OPStaticInfo> getPointStaticInfos(String[] pointNames)
			throws IOException {
		// Null or empty input is logged and yields null with no server call; the single-name
		// variants rely on this.
		if (pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null."));
			return null;
		}
		
		Map<String, OPStaticInfo> m;
		synchronized(socketIO){			
			m =opProtocol.getPointStaticInfos(pointNames);
		}
		return m;
	}
	@Override
	public Map<Integer, OPStaticInfo> getPointStaticInfos(int[] pointIDs)
			throws IOException {
		if (pointIDs == null || pointIDs.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointIDs","pointIDs is null."));
			return null;
		}
		
		Map<Integer, OPStaticInfo> m;
		synchronized(socketIO){
			m =opProtocol.getPointStaticInfos(pointIDs);
		}
		return m;
	}
	@Override
	public OPStaticInfo getPointStaticInfo(int id) throws IOException {
		// Builds a one-element ID array and looks up the result by the same ID (autoboxed); null
		// or an empty map both give null.
		Map<Integer,OPStaticInfo> map = getPointStaticInfos(new int[]{id});
		if (map!=null && map.size()!=0)
		{
			return map.get(id);
		}
		return null;
	}
	@Override
	public OPStaticInfo getPointStaticInfo(String pointName) throws IOException {
		// Empty names are rejected here first, because the batch method would accept a one-element
		// array holding an empty string.
		if (UUtils.isEmpty(pointName)){
			OPLogger.error( new NetIllegalArgumentException("pointName","pointName is null."));
			return null;
		}
		Map<String,OPStaticInfo> map = getPointStaticInfos(new String[]{pointName});
		if (map!=null && map.size()!=0)
		{
			return map.get(pointName);
		}
		return null;
	}
	@Override
	public OPStaticInfo[] updatePointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0){
			OPLogger.error( new NetIllegalArgumentException("OPPointStaticInfo","OPPointStaticInfo is null."));
			return null;
		}
		
		OPStaticInfo[] updated;
		synchronized(socketIO){
			// The protocol's return value is passed through unchanged; this wrapper adds only the
			// argument check and the lock.
			updated = opProtocol.updatePointStaticInfos(infos);
		}
		return updated;
	}
	@Override
	public OPStaticInfo[] modifyPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0){
			OPLogger.error( new NetIllegalArgumentException("OPPointStaticInfo","OPPointStaticInfo is null."));
			return null;
		}
		
		OPStaticInfo[] modified;
		synchronized(socketIO){
			modified = opProtocol.modifyPointStaticInfos(infos);
		}
		return modified;
	}
	@Override
	public OPStaticInfo modifyPointStaticInfo(OPStaticInfo info)
			throws IOException {
		if (info == null)
		{
			OPLogger.error( new NetIllegalArgumentException("OPPointStaticInfo","OPPointStaticInfo is null."));
			return null;
		}
		
		// Wraps the single info in a one-element array; an empty or null reply gives null,
		// otherwise the first (and only) element.
		synchronized(socketIO){
			OPStaticInfo[] rets = opProtocol.modifyPointStaticInfos(new OPStaticInfo[]{info});
			if (rets == null || rets.length == 0){
				return null;
			}
			return rets[0];
		}
	}
	@Override
	public OPStaticInfo updatePointStaticInfo(OPStaticInfo info)
			throws IOException {
		if (info == null)
		{
			OPLogger.error( new NetIllegalArgumentException("OPPointStaticInfo","OPPointStaticInfo is null."));
			return null;
		}
		
		synchronized(socketIO){
			OPStaticInfo[] rets = opProtocol.updatePointStaticInfos(new OPStaticInfo[]{info});
			if (rets == null || rets.length == 0){
				return null;
			}
			return rets[0];
		}
	}
	/**
	 * Insert and update take the same path: both end in updatePointDynamicData with
	 * isWriteToDevice false unless it is given.
	 */
	@Override
	public int insertPointDynamicData(int id, OPDynamicData data)
			throws IOException {
		return updatePointDynamicData(id,data);
	}
	@Override
	public int insertPointDynamicData(int id, OPDynamicData data,
			boolean isWriteToDevice) throws IOException {
		return updatePointDynamicData(id,data,isWriteToDevice);
	}
	@Override
	public int updatePointDynamicData(int id, OPDynamicData data)
			throws IOException {
		return updatePointDynamicData(id,data,false);
	}
	@Override
	public int updatePointDynamicData(int id, OPDynamicData data,
			boolean isWriteToDevice) throws IOException {
		// Returns -1, not null, on missing data because the result is an int status; the point ID
		// is wrapped in an OPPrimeKey for the protocol.
		if (data==null)
		{
			OPLogger.error( new NetIllegalArgumentException("OPDynamicData","data is null."));
			return -1;
		}
		synchronized(socketIO){
			return opProtocol.updatePointDynamicData(new OPPrimeKey(id),data,isWriteToDevice);
		}
	}
	
	@Override
	public OPNode[] insertNodes(OPNode[] nodes) throws IOException {
		// Nodes are converted to static infos, inserted through the same batch path as points, and
		// the server's reply is converted back, so the returned nodes reflect what the server
		// sent.
		OPStaticInfo[] infos = OPNode.translate(nodes);
		infos = insertPointStaticInfos(infos);
		return OPNode.translate(infos);
	}
	
	@Override
	public OPNode insertNode(OPNode node) throws IOException {
		// Null from insertNodes (empty input or no reply) makes this index fail; the caller must
		// pass a non-null node.
		return insertNodes(new OPNode[]{node})[0];
	}
	@Override
	
	public OPStaticInfo[] insertPointStaticInfos(OPStaticInfo[] infos)
			throws IOException {
		if (infos == null || infos.length == 0){
			OPLogger.error( new NetIllegalArgumentException("OPPointStaticInfo","OPPointStaticInfo is null."));
			return null;
		}
		
		OPStaticInfo[] inserted;
		synchronized(socketIO){
			inserted = opProtocol.insertPointStaticInfos(infos);
		}
		return inserted;
	}

	@Override
	public OPStaticInfo insertPointStaticInfo(OPStaticInfo info)
			throws IOException {
		
		// Relies on insertPointStaticInfos returning a non-null array, which holds only when the
		// protocol returns one.
		OPStaticInfo[] infos = insertPointStaticInfos(new OPStaticInfo[]{info});
		return infos[0];
	}

	@Override
	public OPStaticInfo createStaticInfo(int parentID, String name,int type) {
		if (UUtils.isEmpty(name)){
			OPLogger.error( new NetIllegalArgumentException("name","name is null."));
			return null;
		}
		
		if (!ValidateUtils.isPointNameLegal(name)){
			OPLogger.error( new NetIllegalArgumentException("name:"+name,"name is legal."));
			return null;
		}
		
		return new OPStaticInfo(metaData,parentID,name,type);
	}

	@Override
	public OPNode createNode(int parentID, String name) {
		if (UUtils.isEmpty(name)){
			OPLogger.error( new NetIllegalArgumentException("name","name is null."));
			return null;
		}
		
		if (!ValidateUtils.isPointNameLegal(name)){
			OPLogger.error( new NetIllegalArgumentException("name:"+name,"name is legal."));
			return null;
		}
		
		// Same name checks as createStaticInfo, but no type is needed for a node.
		return new OPNode(metaData,parentID,name);
	}
	@Override
	public OPDynamicData createDynamicData(String type) {
		if (UUtils.isEmpty(type)){
			OPLogger.error( new NetIllegalArgumentException("type","type is null."));
			return null;
		}
		return new OPDynamicData(metaData,type);
	}
	@Override
	public OPStaticInfo createStaticInfo(int parentID, String name, String type) {
		if (UUtils.isEmpty(name)){
			OPLogger.error( new NetIllegalArgumentException("name","name is null."));
			return null;
		}
		
		if (UUtils.isEmpty(type)){
			OPLogger.error( new NetIllegalArgumentException("type","type is null."));
			return null;
		}
		return new OPStaticInfo(metaData,parentID,name,type);
	}
	@Override
	public OPHisData createHisData(String type) {
		if (UUtils.isEmpty(type)){
			OPLogger.error( new NetIllegalArgumentException("type","type is null."));
			return null;
		}
		return new OPHisData(metaData,type);
	}
	@Override
	public int[] deletePointStaticInfos(String[] pointNames) throws IOException {
		if (pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null."));
			return null;
		}
		
		synchronized(socketIO){
			return opProtocol.deletePointStaticInfos(OPPrimeKey.createOPPrimeKeys(pointNames));
		}
	}
	@Override
	public int deletePointStaticInfo(String name) throws IOException {
		if (UUtils.isEmpty(name)){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null."));
			return -1;
		}
		
		synchronized(socketIO){
			// Wraps the one name in a key array and returns the first status from the protocol's
			// reply array.
			return opProtocol.deletePointStaticInfos(new OPPrimeKey[]{new OPPrimeKey(name)})[0];
		}
	}
	@Override
	public OPDynamicData getPointDynamicData(String pointName)
			throws IOException {
		if (UUtils.isEmpty(pointName)){
			OPLogger.error( new NetIllegalArgumentException("pointName","pointName is null."));
			return null;
		}
		
		// The nested call takes the same lock again, which Java monitors allow because they are
		// reentrant; the result is read by the same name that was sent.
		synchronized(socketIO){
			Map<String,OPDynamicData> map = getPointDynamicDatas(new String[]{pointName});
			return map.get(pointName);
		}
	}
	@Override
	public Map<String, OPDynamicData> getPointDynamicDatas(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null"));
			return null;
		}
		
		synchronized(socketIO){
			// Returns a map keyed by point name, while getPointDynamicDatas2 returns an array.
			return opProtocol.getPointDynamicDatas(OPPrimeKey.createOPPrimeKeys(pointNames));
		}
	}
	@Override
	public OPDynamicData[] getPointDynamicDatas2(String[] pointNames)
			throws IOException {
		if (pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null"));
			return null;
		}
		
		synchronized(socketIO){
			return opProtocol.getPointDynamicDatas2(OPPrimeKey.createOPPrimeKeys(pointNames));
		}
	}
	@Override
	public DData[] getDDatas(String[] pointNames) throws IOException {
		// Null or empty names make getPointDynamicDatas2 return null, and that null is passed on.
		OPDynamicData[] datas=getPointDynamicDatas2(pointNames);
		if (datas==null){
			return null;
		}
		DData[] rets=new DData[datas.length];
		// The server time is fetched once for the whole batch, so all timed-out points share one
		// timestamp. Null entries stay null in the result, timed-out points get that server time
		// with a null value but keep their quality, and the rest carry their own time and AV boxed
		// as Double.
		long st =getServerTime();
		for (int i=0;i<datas.length;i++){
			OPDynamicData d=datas[i];	
			if (d==null) continue;
			boolean timeout=d.isTimeOut();
			if (timeout){
				rets[i]=new DData(new Date(st),null, d.getQuality());
			}
			else{
				rets[i]=new DData(new Date(d.getTime()),new Double(d.getAV()), d.getQuality());
			}
		}
		return rets;
	}
	@Override
	public OPDynamicData[] getPointDynamicDatasByIds(int[] pointIDs)
			throws IOException {
		if (pointIDs == null || pointIDs.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointIDs","pointIDs is null"));
			return null;
		}
		
		synchronized(socketIO){
			// IDs go through the same array-returning protocol call as names, only with ID-based
			// keys.
			return opProtocol.getPointDynamicDatas2(OPPrimeKey.createOPPrimeKeys(pointIDs));
		}
	}
	@Override
	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames,
			Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null"));
			return null;
		}
		
		// Raw-history rule: interval at least 1, a non-null range with from not after to, and
		// hisTypes at most 2. getPointStats requires hisTypes above 2, so the two query kinds take
		// different type values.
		if(interval<1){
			OPLogger.error( new NetIllegalArgumentException("interval","interval must >= 1"));
			return null;
		}
		
		if(from==null||to==null||from.after(to)){
			OPLogger.error( new NetIllegalArgumentException("from:"+from+",to:"+to,"from "+ from +"and to "+to+" is wrong."));
			return null;
		}
		
		if (hisTypes>2){
			OPLogger.error( new NetIllegalArgumentException("hisTypes","hisTypes value must <= 2"));
			return null;
		}
		
		synchronized(socketIO){
			return opProtocol.getPointHistorys(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}
	@Override
	public Map<String,Map<Long,OPHisData>> getPointHistorys2(String[] pointNames,
			Date from, Date to, int hisTypes, int interval) throws IOException {
		if (pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null"));
			return null;
		}
		
		if(interval<1){
			OPLogger.error( new NetIllegalArgumentException("interval","interval must >= 1"));
			return null;
		}
		
		if(from==null||to==null||from.after(to)){
			OPLogger.error( new NetIllegalArgumentException("from:"+from+",to:"+to,"from "+ from +"and to "+to+" is wrong."));
			return null;
		}
		
		if (hisTypes>2){
			OPLogger.error( new NetIllegalArgumentException("hisTypes","hisTypes value must <= 2"));
			return null;
		}
		
		synchronized(socketIO){
			// Same checks as getPointHistorys; only the result shape differs, a per-point map
			// keyed by a Long.
			return opProtocol.getPointHistorys2(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}
	@Override
	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames,
			Date[] from, Date[] to, int hisTypes, int interval)
			throws IOException {
		if (pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null"));
			return null;
		}
		
		if(interval<1){
			OPLogger.error( new NetIllegalArgumentException("interval","interval must >= 1"));
			return null;
		}
		
		// With per-point range arrays only null arrays are rejected; the order of each pair and
		// the array lengths are left to the protocol.
		if(from==null||to==null){
			OPLogger.error( new NetIllegalArgumentException("from:"+from+",to:"+to,"from "+ from +"and to "+to+" is wrong."));
			return null;						
		}
		
		if (hisTypes>2){
			OPLogger.error( new NetIllegalArgumentException("hisTypes","hisTypes value must <= 2"));
			return null;
		}
		
		synchronized(socketIO){
			return opProtocol.getPointHistorys(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes, interval);
		}
	}
	@Override
	public Map<String, OPHisData[]> getPointHistorys(String[] pointNames,
			Date from, Date to, int hisType) throws IOException{		
		// The interval is derived by UUtils.getInterval from the range and from whether the
		// protocol supports a millisecond time field; opProtocol is read here outside the lock.
		return getPointHistorys(pointNames, from, to, hisType,UUtils.getInterval(from,to,opProtocol.isSupportTMFieldMs()));
	}
	

	@Override
	public Map<String, OPHisData> getPointHistorys(String[] pointNames,
			Date time) throws IOException {
		// Asks for a two-second window around the requested second with type 1 and interval 1.
		// Example: time.getTime() = 10500 gives 10500/1000 = 10, so from = 9000 and to = 11000.
		// time must not be null.
		Map<String,OPHisData[]> hiss=getPointHistorys(pointNames, new Date(1000*(time.getTime()/1000-1)),new Date(1000*(time.getTime()/1000+1)), 1, 1);		
		Map<String,OPHisData> his=new HashMap<String,OPHisData>();
		if (hiss!=null && !hiss.isEmpty())
		{			
			
			// Only a reply of exactly three entries counts; its middle entry, index 1, is taken as
			// the value at the requested time, and any other length leaves the point out of the
			// returned map, which is never null.
			for (String pointName:pointNames)
			{			
				OPHisData[] datas=hiss.get(pointName);
				if (datas!=null && datas.length==3)
					his.put(pointName, datas[1]);
			}			
		}		
		return his;
	}
	
	@Override
	public OPHisData[] getPointHistory(String pointName, Date from, Date to, int hisType,
			int interval) throws IOException{
		Map<String,OPHisData[]> hiss=getPointHistorys(new String[]{pointName}, from, to, hisType, interval);
		if (hiss!=null && !hiss.isEmpty())
		{
			return hiss.get(pointName);		
		}
		return null;
	}
	@Override
	public OPHisData[] getPointHistory(String pointName, Date from, Date to,
			int hisType) throws IOException {
		// Same as the overload above except that the interval comes from UUtils.getInterval, as in
		// the four-argument getPointHistorys.
		Map<String,OPHisData[]> hiss=getPointHistorys(new String[]{pointName}, from, to, hisType,UUtils.getInterval(from,to,opProtocol.isSupportTMFieldMs()));
		if (hiss!=null && !hiss.isEmpty())
		{
			return hiss.get(pointName);		
		}
		return null;
	}
		
	@Override
	public OPHisData getPointHistoryValue(String pointName, Date time)
			throws IOException {
		// Same one-second-either-side window and three-entry rule as the Date-only
		// getPointHistorys, for a single point; anything else gives null.
		OPHisData[] datas=getPointHistory(pointName, new Date(1000*(time.getTime()/1000-1)),new Date(1000*(time.getTime()/1000+1)), 1, 1);		
		if (datas!=null && datas.length==3){
			return datas[1];
		}else
			return null;
	}
	
	@Override
	public Map<String, OPStatData[]> getPointStats(String[] pointNames,
			Date from, Date to, int hisTypes,
			int interval) throws IOException {
		if ( pointNames == null || pointNames.length == 0){
			OPLogger.error( new NetIllegalArgumentException("pointNames","pointNames is null."));
			return null;
		}
		
		// Stats need an interval of at least 2 and hisTypes above 2, the opposite range from the
		// history queries; the range rule is the same.
		if(interval<=1){
			OPLogger.error( new NetIllegalArgumentException("interval","Interval can't <= 1"));
			return null;
		}
		
		if(from==null||to==null||from.after(to)){
			OPLogger.error( new NetIllegalArgumentException("from:"+from+",to:"+to,"from "+ from +"and to "+to+" is wrong."));
			return null;
		}
		
		if (hisTypes<=2){
			OPLogger.error( new NetIllegalArgumentException("hisTypes","hisTypes value must > 2"));
			return null;
		}
		
		Map<String,OPStatData[]> results;
		synchronized(socketIO){
			results=opProtocol.getPointStats(OPPrimeKey.createOPPrimeKeys(pointNames), from, to, hisTypes,interval);
		}
		return results;
	}	
	
	@Override
	public Map<String, OPStatData[]> getPointStats(String[] pointNames,
			Date from, Date to, int hisTypes) throws IOException{
		// Interval derived the same way as in the history overloads.
		return getPointStats(pointNames, from, to, hisTypes,UUtils.getInterval(from,to,opProtocol.isSupportTMFieldMs()));
	}
	@Override
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisTypes, int interval)
			throws IOException {
		// Null from the validation or an empty reply both give null; otherwise the entry for this
		// name, which may itself be null.
		Map<String,OPStatData[]> hiss=getPointStats(new String[]{pointName}, from, to, hisTypes, interval);
		if (hiss!=null && !hiss.isEmpty()){
			return hiss.get(pointName);		
		}
		return null;
	}
	@Override
	public OPStatData[] getPointStat(String pointName, Date from, Date to,
			int hisTypes) throws IOException {
		Map<String,OPStatData[]> hiss=getPointStats(new String[]{pointName}, from, to, hisTypes,UUtils.getInterval(from,to,opProtocol.isSupportTMFieldMs()));	
		if (hiss!=null && !hiss.isEmpty()){
			return hiss.get(pointName);		
		}
		return null;
	}
	
	@Override
	public int[] insertPointHistorys(Map<String, OPHisData[]> pointHistorys)
			throws IOException {
		// No argument check here, unlike updatePointHistorys; the map goes straight to the
		// protocol.
		synchronized(socketIO){
			return opProtocol.insertPointHistorys(pointHistorys );
		}
	}
	@Override
	public int[] updatePointHistorys(Map<String, OPHisData[]> map)
			throws IOException {
		// A null or empty map is logged and gives null.
		if (map==null || map.size()==0)
		{
			OPLogger.error( new NetIllegalArgumentException("map","map can't be null."));
			return null;
		}
		synchronized(socketIO){
			return opProtocol.updatePointHistorys(map);
		}
	}
	@Override
	public int updatePointHistory(String name, OPHisData[] datas)
			throws IOException {
		synchronized(socketIO){
			// Builds a one-entry map and returns the first status; an empty name or null data is
			// not checked here.
			Map<String, OPHisData[]> map = new HashMap<String, OPHisData[]>();
			map.put(name, datas);
			return opProtocol.updatePointHistorys(map)[0];
		}		
	}
	
	@Override
	public int[] deletePointHistorys(OPHisDeleteDelegate[] hiss)
			throws IOException {
		synchronized(socketIO){
			return opProtocol.deletePointHistorys(hiss);	
		}		
	}
	@Override
	public int deletePointHistorys(OPHisDeleteDelegate his) throws IOException {
		// Wraps the single delegate in an array and returns its status at index 0.
		return deletePointHistorys(new OPHisDeleteDelegate[]{his})[0];
	}
	@Override
	public OPDB[] getDBs() throws IOException {		
		synchronized(socketIO){
			return opProtocol.getDBs();	
		}
	}
	@Override
	public OPNode[] getAllNodesByDBName(String dbName) throws IOException {
		// The database name is sent as a key; the reply is returned as the protocol gives it.
		synchronized(socketIO){
			return opProtocol.getAllNodesByDBName(new OPPrimeKey(dbName));	
		}
	}
	@Override
	public OPNode getNodeByNodeName(String nodeName) throws IOException {
		synchronized(socketIO){
			return opProtocol.getNodeByNodeName(new OPPrimeKey(nodeName));
		}
	}	
	@Override
	public OPStaticInfo[] getAllPointStaticInfosByNodeName(String nodeName)
			throws IOException {
		synchronized(socketIO){
			return opProtocol.getAllPointStaticInfosByNodeName(new OPPrimeKey(nodeName));
		}
	}
	@Override
	public Map<Integer, String> getPointNamesMap(String nodeName)
			throws IOException {
		synchronized(socketIO){
			return opProtocol.getPointNamesMap(new OPPrimeKey(nodeName));
		}
	}
	@Override
	public Map<String, Integer> getPointIdsMap(String nodeName)
			throws IOException {
		// Inverts the ID-to-name map; entries with empty names are skipped, and if two IDs share a
		// name, the one iterated last wins, in unspecified HashMap order. The map from
		// getPointNamesMap must not be null.
		Map<Integer,String> nameMap=getPointNamesMap(nodeName);
		Map<String,Integer> idMap=new HashMap<String,Integer>();
		Set<Integer> ids=nameMap.keySet();
		for (Integer id:ids){
			String pn = nameMap.get(id);
			if (!UUtils.isEmpty(pn)){
				idMap.put(pn, id);
			}
		}
		return idMap;
	}	
	@Override
	public List<OPStaticInfo> getAllPointStaticInfosByDBName(String dbName) throws IOException {
		// The lock is held across the whole loop, so the node listing and each per-node query run
		// back to back on this socket; the nested calls take the same monitor again, which is
		// allowed.
		synchronized(socketIO){
			List<OPStaticInfo> list=new ArrayList<OPStaticInfo>();
			OPNode[] dbNodes=getAllNodesByDBName(dbName);
			for (int i=0;dbNodes!=null && i<dbNodes.length;i++){
				// A node's full name is the database name, a dot and the node's PN value; for
				// example, database "W3" and PN "N1" give "W3.N1".
				OPStaticInfo[] info=this.getAllPointStaticInfosByNodeName(dbName+"."+dbNodes[i].getValue("PN"));
				list.addAll(Arrays.asList(info));
			}
			return list;
		}		
	}
	/**
	 * 查询一段时间之内所有节点的报警信息（节点ID为0）
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @throws IOException
	 */
	public List<AlarmData> requestAlrmRecord(Date beginTime,Date endTime,boolean real) throws IOException{
		synchronized(socketIO){
			return requestAlrmRecord(0,beginTime,endTime,real);
		}
	}
	
	/**
	 * 查询一段时间之内指定节点的报警信息
	 * @param nodeID 位置节点ID
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @return 报警信息
	 * @throws IOException
	 */
	public List<AlarmData> requestAlrmRecord(int nodeID,Date beginTime,Date endTime,boolean real) throws IOException{
		// The node ID is wrapped as a key; the real flag and the time range are passed to the
		// protocol unchecked.
		synchronized(socketIO){
			return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeID), beginTime, endTime, real);
		}
	}
	
	/**
	 * 查询一段时间之内指定节点的报警信息
	 * @param nodeName 位置节点的详细名字
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @return 报警信息
	 * @throws IOException
	 */
	public List<AlarmData> requestAlrmRecord(String nodeName,Date beginTime,Date endTime,boolean real) throws IOException{
		synchronized(socketIO){
			return opProtocol.requestAlrmRecord(new OPPrimeKey(nodeName), beginTime, endTime, real);
		}
	}
	
	@Override
	public OPSecurityProtocol getOPSecurityProtocol() {
		return opSecurityProtocol;
	}
	@Override
	public int[] insertPointDynamicData(String[] globalNames,
			OPDynamicData[] data) throws IOException {
		// Arrays of names become keys outside the lock; the write goes through
		// modifyPointDynamicData with isWriteToDevice false, so nothing is forced to the device.
		OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(globalNames);						
		int[] results;
		synchronized(socketIO){
			results=opProtocol.modifyPointDynamicData(keys, data, false);
		}
		return results;
	}
	@Override
	public int[] insertPointDynamicData(int[] ids,
			OPDynamicData[] data) throws IOException {		
		// Same path as the name-based overload, with ID-based keys.
		OPPrimeKey[] keys = OPPrimeKey.createOPPrimeKeys(ids);						
		int[] results;
		synchronized(socketIO){
			results=opProtocol.modifyPointDynamicData(keys, data, false);
		}
		return results;
	}
	@Override
	public int[] insertPointHistorys(Map<String, OPHisData[]> map, boolean cache)
			throws IOException {
		int[] results;
		synchronized(socketIO){
			// The cache flag is passed through; the overload without it calls a different protocol
			// method instead of passing false.
			results=opProtocol.insertPointHistorys(map, cache);
		}
		return results;
	}

	public OPDataBaseMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Replaces only this wrapper's copy; the pool's cached metadata and the protocol's copy are
	 * left unchanged.
	 */
	public void setMetaData(OPDataBaseMetaData metaData) {
		this.metaData=metaData;
	}

	

	@Override
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys)
			throws IOException {
		synchronized(socketIO){
			// The overload without a cache argument passes false.
			return opProtocol.insertPointHistorysByID(pointHistorys,false);
		}
	}

	@Override
	public int[] insertPointHistorysByID(Map<Integer, OPHisData[]> pointHistorys,
			boolean cache) throws IOException {
		synchronized(socketIO){
			return opProtocol.insertPointHistorysByID(pointHistorys,cache);
		}
	}	
}
