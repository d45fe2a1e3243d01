package com.pellevel.net.oo;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** <p>类说明：</p>
 * 根连接<br>
 */
public interface OPConnection {

	/**
	 * <p>方法说明：</p>
	 * 服务器地址<br>
	 * @return String IP地址
	 */
	String getHost();
	/**
	 * <p>方法说明：</p>
	 * 服务器端口<br>
	 * @return int 端口号
	 */
	int getPort();
	/**
	 * <p>方法说明：</p>
	 * 登录用户名<br>
	 * @return String 登录用户名
	 */
	String getUserName();
	/**
	 * <p>方法说明：</p>
	 * 服务器时间<br>
	 * @return java.util.Date 返回服务器时间
	 * @throws OPException 抛出网络异常
	 */
	Date getServerTime() throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 数据库元数据<br>
	 * @return OPDatabaseMetadata
	 */
	OPDatabaseMetadata getDatabaseMetadata() ;
	/**
	 * <p>方法说明：</p>
	 * 生成本地化数据库<br>
	 * @return OPDatabase 本次数据库
	 */
	OPDatabase getDatabase();
	/**
	 * <p>方法说明：</p>
	 * 根据数据库ID，创建数据库OO对象<br>
	 * @param databaseID 数据库ID
	 * @return OPDatabase
	 */
	OPDatabase getDatabase(int databaseID);
	/**
	 * <p>方法说明：</p>
	 * 根据数据库名称，创建数据库OO对象<br>
	 * @param databaseName 数据库名称
	 * @return OPDatabase
	 */
	OPDatabase getDatabase(String databaseName);
	/**
	 * <p>方法说明：</p>
	 * 获得所有的数据库OO对象<br>
	 * @return List<OPDatabase>
	 */
	List<OPDatabase> getDatabases() ;
	/**
	 * <p>方法说明：</p>
	 * 获得所有的数据库OO对象<br>
	 * @return List<OPDatabase>
	 */
	List<OPDatabase> getDatabasesByID(Collection<Integer> databaseIDs);
	/**
	 * <p>方法说明：</p>
	 * 获得所有的数据库OO对象<br>
	 * @return List<OPDatabase>
	 */
	List<OPDatabase> getDatabasesByName(Collection<String> databaseNames);
	/**
	 * <p>方法说明：</p>
	 * 删除数据库<br>
	 * @param databases 数据库集
	 * @throws OPException 抛出网络异常
	 */
	void deleteDatabase(Collection<OPDatabase> databases)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 更新数据库<br>
	 * @param databases 数据库集
	 * @throws OPException 抛出网络异常
	 */
	void updateDatabase(Collection<OPDatabase> databases)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 插入数据库<br>
	 * @param databases 数据库集
	 * @throws OPException 抛出网络异常
	 */
	void insertDatabase(Collection<OPDatabase> databases)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 创建数据库<br>
	 * @param databaseID 数据库ID
	 * @param databaseName 数据库名称
	 * @return OPDatabase
	 */
	OPDatabase createDatabase(int databaseID, String databaseName);

	/**
	 * <p>方法说明：</p>
	 * 根据ID获得数据库中点库节点<br>
	 * @param nodeID 点库节点ID
	 * @return DBNode 返回点库节点
	 */
	DBNode getNode(int nodeID);
	/**
	 * <p>方法说明：</p>
	 * 根据名称获得点库节点<br>
	 * @param nodeName 点库节点的名称
	 * @return DBNode 返回点库节点
	 */
	DBNode getNode(String nodeName);
	/**
	 * <p>方法说明：</p>
	 * 获得数据库中的所有点库节点<br>
	 * 加载全部数据领域模型
	 * @param database 数据库
	 * @return List<DBNode> 所有节点集
	 */
	List<DBNode> getNodes(OPDatabase database);
	/**
	 * <p>方法说明：</p>
	 * 根据节点ID获得点库节点<br>
	 * @param nodeIDs 点库节点集
	 * @return List<DBNode> 所有节点集
	 */
	List<DBNode> getNodesByID(Collection<Integer> nodeIDs);
	/**
	 * <p>方法说明：</p>
	 * 根据名称获得点库节点<br>
	 * @param nodeNames 点库节点集
	 * @return List<DBNode> 所有节点集
	 */
	List<DBNode> getNodesByName(Collection<String> nodeNames);
	/**
	 * <p>方法说明：</p>
	 * 删除点库节点数据<br>
	 * @param nodes 点库集
	 * @throws OPException 抛出网络异常
	 */
	void deleteNode(Collection<DBNode> nodes)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 更新点库节点数据<br>
	 * @param nodes 点库集
	 * @throws OPException 抛出网络异常
	 */
	void updateNode(Collection<DBNode> nodes)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 插入点库节点数据<br>
	 * @param nodes 点库集
	 * @throws OPException 抛出网络异常
	 */
	void insertNode(Collection<DBNode> nodes)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 创建点库节点数据<br>
	 * @param database 数据库
	 * @param nodeID 节点ID
	 * @param nodeName 节点名称
	 * @return DBNode 点库节点
	 */
	DBNode createNode(OPDatabase database,int nodeID,String nodeName);

	
	
	
	/**
	 * <p>方法说明：</p>
	 * 根据ID获得数据点<br>
	 * @param pointID
	 * @return DBPoint
	 * @throws OPException
	 */
	DBPoint getPoint(int pointID)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据名称获得数据点<br>
	 * @param pointName 数据点名称
	 * @return DBPoint
	 * @throws OPException 
	 */
	DBPoint getPoint(String pointName)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 获得点库节点的所有数据点<br>
	 * @param parent 点库节点
	 * @return List<DBPoint> 点集
	 * @throws OPException 抛出网络异常
	 */
	List<DBPoint> getPoints(DBNode parent)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据数据点ID，获得点集<br>
	 * @param pointIDs 点ID
	 * @return List<DBPoint> 点集
	 * @throws OPException 抛出网络异常
	 */
	List<DBPoint> getPointsByID(Collection<Integer> pointIDs)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据数据点名称，获得点集<br>
	 * @param pointNames 数据点名称集
	 * @return List<DBPoint> 数据点集
	 * @throws OPException 抛出网络异常
	 */
	List<DBPoint> getPointsByName(Collection<String> pointNames)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 删除点库节点中的数据点<br>
	 * @param points 点集
	 * @throws OPException 抛出网络异常
	 */
	void deletePoint(Collection<DBPoint> points)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 插入点<br>
	 * @param points 点集
	 * @throws OPException 抛出网络异常
	 */
	void insertPoint(Collection<DBPoint> points)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 更新点<br>
	 * @param points 点集
	 * @throws OPException 抛出网络异常
	 */
	void updatePoint(Collection<DBPoint> points)throws OPException;
	
	
	/**
	 * <p>方法说明：</p>
	 * 可以更新数据对象，但是不能更新他的字段列表，如果数据领域模型不存在，则无效<br>
	 * @param object
	 */
	void refresh(OPObject object)throws OPException;
	/**
	 * Collection form of refresh(OPObject), under the same rule about field lists.
	 */
	void refresh(Collection<? extends OPObject> objects)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 刷新所有数据库<br>
	 * @throws OPException 抛出网络异常
	 */
	void refreshDatabases()throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 刷新点库节点<br>
	 * @param database 数据库
	 * @throws OPException 抛出网络异常
	 */
	void refreshNodes(OPDatabase database)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 刷新数据点<br>
	 * @param node 点库节点
	 * @throws OPException 抛出网络异常
	 */
	void refreshPoints(DBNode node)throws OPException;
	
	
	/**
	 * objectType is a plain int. The permitted values are not defined in this interface.
	 */
	OPData createData(int objectType );
	/**
	 * <p>方法说明：</p>
	 * 获得数据点<br>
	 * @param pointName 注意组合名称 name1.name2
	 * @return OPData 
	 */
	OPData getData(String pointName);
	/**
	 * <p>方法说明：</p>
	 * 获得全部数据点的值<br>
	 * key是组合名称，注意名称是组合名称 <br>
	 *value是点具体的数据值，包含数据、时间和状态<br> 
	 * @param gbPointNames 数据点全名称集
	 * @return Map<String, OPData> 返回数据
	 */
	Map<String, OPData> getDataByName(Collection<String> gbPointNames)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 获得全部数据点的值<br>
	 * key是数据点的ID<br>
	 * value是点具体的数据值，包含数据、时间和状态<br>
	 * @param pointIDs 数据点ID集
	 * @return Map<Integer, OPData> 返回数据
	 */
	Map<Integer, OPData> getDataByID(Collection<Integer> pointIDs)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据数据点，更新当前值，即写入当前库<br>
	 * @param time 写入时间
	 * @param values 数据值
	 * @throws OPException
	 */
	void writeData(Date time, Map<DBPoint, Number> values)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据数据点，更新当前值，即写入当前库<br>
	 * @param values 数据值
	 * @throws OPException
	 */
	void writeData(Map<DBPoint, OPData> values)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 通过数据库host发送数据，数据写法非常简单<br>
	 * 自动判断ServerTime进行校时<br>
	 * @param points
	 * @throws OPException 抛出网络异常
	 */
	void sendData(Collection<? extends DBPoint> points)throws OPException;
	
	
	/**
	 * <p>方法说明：</p>
	 * 创建一个空的历史数据<br>
	 * @return OPHistory<DBPoint> 
	 */
	OPHistory<DBPoint> createHistory();
	/**
	 * <p>方法说明：</p>
	 * 根据数据库host获得历史数据，包含value、status、time<br>
	 * 数据库模型字段FL字段数据判断<br>
	 * @param points 数据点的集
	 * @param start 始时间
	 * @param end 终时间
	 * @param interval 取点间隔，依赖于flag
	 * @param flag
	 * IOHisotryDB.FLAG_AVG
	 * IOHisotryDB.FLAG_END
	 * IOHisotryDB.FLAG_INNER
	 * IOHisotryDB.FLAG_MAX
	 * IOHisotryDB.FLAG_MIN
	 * IOHisotryDB.NORMAL_MIN
	 * IOHisotryDB.SPEED
	 * IOHisotryDB.FLAG_ORIGINL<br>
	 * @return OPHistory<DBPoint>
	 * @throws OPException 抛出网络异常
	 */
	OPHistory<DBPoint> getHistory(Collection<DBPoint> points,Date start,Date end,int flag,Integer interval)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据数据点名称取历史数据<br>
	 * @param names 数据点名称
	 * @param start 起始时间
	 * @param end 终止时间
	 * @param flag
	 * @param interval 间隔，小于50ms读的是原始数据
	 * @return OPHistory<String>
	 * @throws OPException 抛出网络异常
	 */
	OPHistory<String> getHistoryByName(Collection<String> names,Date start,Date end,Integer interval, short flag)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据时间范围写历史<br>
	 * 在插入前一定要删除增量内的历史<br>
	 * @param data 数据点历史
	 * @throws OPException 抛出网络异常
	 */
	void writeHistory(OPHistory<DBPoint> data)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 根据数据点删除数据，全部删除，不能删除部分<br>
	 * @param names 数据点的名称集
	 * @param start 起始时间
	 * @param end 终止时间
	 * @throws OPException 抛出网络异常
	 */
	void deleteHistoryByName(Collection<String> names,Date start,Date end)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 查询统计数据<br>
	 * 当有些点历史不存在时，服务器会将该数据点的历史设置为null<br>
	 * @param points 数据点集
	 * @param start 开始时间
	 * @param end 结束时间
	 * @param flag 代表AVG等，从IOHisotryDB中FLAG类似开头获取
	 * @param interval 取点间隔
	 * @return OPHistoryStat<DBPoint> 返回点标识和历史数据
	 * @throws OPException 抛出网络异常
	 */
	OPHistoryStat<DBPoint> getHistoryStat(Collection<DBPoint> points,Date start,Date end,int flag,Integer interval)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 查阅历史统计值汇总<br>
	 * @param points 点标识
	 * @param beginTime
	 * @param endTime
	 * @param intervals re-calculate in how many intervals
	 * @return OPHistoryStats<DBPoint> 历史统计值
	 * @throws OPException 抛出网络异常
	 */
	OPHistoryStats<DBPoint> getHistoryStats(Collection<DBPoint> points, Date beginTime, Date endTime, Integer intervals)throws OPException;
	
	/**
	 * <p>方法说明：</p>
	 * 获得当前报警的当前值等同于（AF +AK）<br>
	 * flag=0 时，TM为首次产生报警时间,不存在报警时,值为0<br>
	 * 当TM-T1=n*2^32ms时,报警时间就为T1<br>
	 * flag=1 时，TM,T1,T2为首次产生报警时间,不存在报警时,值为0<br>
	 * 当TM-T1=n*2^32ms时,报警时间就为T1<br>
	 * @param flag 标志符 
	 * 0:查询全部的实时报警 
	 * 1 查询全部需要确认的实时报警
	 * @return List<OPAlarmData> 报警值
	 * @throws OPException 抛出网络异常
	 */
	List<OPAlarmData> getAlarm(Integer flag)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * @param componentID
	 * @param beginTime
	 * @param endTime
	 * @return List<OPAlarmData> 历史报警
	 * @throws OPException 抛出网络异常
	 */
	List<OPAlarmData> getAlarmHistory(Integer componentID,Date beginTime,Date endTime)throws OPException;
	
	
	
	/**
	 * <p>方法说明：</p>
	 * 通过数据库host获得权限信息入口<br>
	 * @return 返回权限信息
	 */
	OPSecurity getSecurity();
}
