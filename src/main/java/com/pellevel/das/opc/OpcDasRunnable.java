/*
 * Polls the configured OPC points on a fixed period and forwards each reading either to a Redis
 * list or straight to `WriteDynRunnable.SendData`. The constructor probes every configured point
 * once, drops the ones the server rejects, and releases that probe connection; `run()` then opens
 * its own connection and group. Each cycle reads all points, converts them to `Data` records keyed
 * by point id, skips those with quality 28, and sleeps for whatever remains of the configured
 * delay. `config`, `server`, `thread` and `connector` are static, so each newly built instance
 * replaces them for all instances.
 */
package com.pellevel.das.opc;

import com.pellevel.das.RedisServer;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.das.pojo.Data;
import com.pellevel.das.tcp.WriteDynRunnable;
import com.pellevel.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openscada.opc.lib.da.AddFailedException;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;

import redis.clients.jedis.Jedis;

public class OpcDasRunnable implements Runnable {

	private static final String I4 = "I4";

	private static final String I2 = "I2";

	private static final String DX = "DX";

	private static final String AX = "AX";

	private boolean stop = false;
	
	private static OpcDasConfig config;	
	
	private Jedis jedis;
	
	/**
	 * False when Redis is unavailable or the cache size is zero; readings then go to `wdr` instead
	 * of Redis.
	 */
	public boolean isCache=true;	
	
	private static Server server=null;
	
	private static Thread thread;
	
	private static OpcConnector connector;
	
	WriteDynRunnable wdr = null; 

	/**
	 * Holds the points rejected during the constructor's probe, with the point name as both key
	 * and value.
	 */
	Map<String,String> errorMap = new HashMap<String,String>();
	
	private static Logger logger = LoggerFactory.getInstance(OpcDasRunnable.class);
	/**
	 * 外层启动该线程采集数据
	 */
	public void start() {
		// Starts the static thread, which runs the most recently constructed instance.
		thread.start();
	}

	/**
	 * 构造函数 完成OpcDas连接建立、数据库连接建立、 运行的初始化信息
	 * 
	 * @param config 配置文件
	 */
	public OpcDasRunnable(OpcDasConfig config) {

		this.config = config;
		
		connector = new OpcConnector(config);
		
		jedis = RedisServer.getRedis();
		
		wdr = new WriteDynRunnable(config);

		if (jedis == null || config.getDataDest().getCachesize() == 0) {
			isCache = false;
		}
		
		server = connector.borrowConnection();		
		
		thread = new Thread(this);
		String caption = config.getDataSource().getCaption();

		try {
			Group group = server.addGroup(caption);
			group.setActive(true); 
			
			for( String st : config.getPointNameList() )
			{
				try
				{
					group.addItem(st);
				}
				catch(AddFailedException e)
				{
					errorMap.put(st, st);
					logger.warn("errorMap的这些测点没有找到:"+st);
				}
			} 
		} catch (Exception e) {
			logger.error(e);
		}finally{
			connector.releaseConnection(server);
		}
		
		// Removes the rejected names from `config.getPointNameList()`, which `readData` iterates
		// on every cycle.
		config.getPointNameList().removeAll(errorMap.keySet());
		
		
	}

	/**
	 * 从Opc数据源读取数据，转换为Data形式的数据（属性值、品质、时间、点名、key值）
	 * 
	 * @param group 采集的组
	 */
	private Map<Integer, Data<Integer>> readData(Group group) {
		Map<Integer, Data<Integer>> pointMap = new HashMap<Integer, Data<Integer>>();
		Map<Item, ItemState> itemStateMap = new HashMap<Item, ItemState>();
		
		// `getItemValue` takes a `String[]`, and `times` of 0 means no pause before the read.
		String[] pointNames = new String[config.getPointNameList().size()];
		int count = 0;
		for(String pt : config.getPointNameList())
		{
			pointNames[count++] = pt;
		}
		
		// Any exception here, such as a point name missing from the id map or the RT map, is
		// logged, the connection is released, and the map built so far is returned.
		try {
				itemStateMap = getItemValue(group, pointNames, 0);
				for (Map.Entry<Item, ItemState> entry : itemStateMap.entrySet()) {

					Data<Integer> data = new Data<Integer>();
					String pointName = entry.getKey().getId();

					int key = config.getPointIdMap().get(pointName);
					String rt = config.getRTMap().get(pointName);

					short AS = entry.getValue().getQuality();
					Date TM = entry.getValue().getTimestamp().getTime();

					String AV = "";
					
					// Conversion tries a string, then a boolean, and only then a type chosen by
					// the RT code: AX as float, DX or I2 as short, I4 as int, and anything else as
					// double. For example, an I4 point whose value fails both first tries is
					// stored as its int text.
					try
					{
						AV = entry.getValue().getValue().getObjectAsString2();			
					}
					catch(Exception e)
					{
						try
						{
							AV = entry.getValue().getValue().getObjectAsBoolean() +"";
						}
						catch(Exception e1 )
						{
							if(rt.equals(AX))
							{
								AV = entry.getValue().getValue().getObjectAsFloat()+"";
							}
							else if(rt.equals(DX) || rt.equals(I2) )
							{
								AV = entry.getValue().getValue().getObjectAsShort()+"";
							}
							else if(rt.equals(I4))
							{
								AV = entry.getValue().getValue().getObjectAsInt()+"";
							}
							else
							{							
								AV = entry.getValue().getValue().getObjectAsDouble()+"";
							}
						}
					}
					data.setKey(key);
					data.setAV(AV);
					data.setAS(AS);
					data.setPN(pointName);
					data.setTM(TM);
					data.setRT(config.getRTMap().get(pointName));

					pointMap.put(key, data);
				}
		} catch (Exception e2) {
			logger.error(e2);
			connector.releaseConnection(server);
		}
		return pointMap;
	}

	@Override
	public void run() {

		String RedisListName = config.getRedisListName();
		server = connector.borrowConnection();
		Group group = null;
		try
		{
			group = server.addGroup(config.getDataSource().getCaption());
		}catch(Exception e)
		{
			logger.error(e);
		}
		
		while (!stop) {
			long time = System.currentTimeMillis();
			boolean success = false;
			Map<Integer, Data<Integer>> pointMap = new HashMap<Integer, Data<Integer>>();
			// Repeats until a read completes without throwing, creating a new connection and group
			// first when `getServerState()` returns null. Because `readData` catches its own
			// errors, a failed read still counts as success with a partial or empty map.
			while(!success)
			{
				try {
					if(server.getServerState()==null)
					{
						server = connector.borrowConnection();
						group = server.addGroup(config.getDataSource().getCaption());
					}
					pointMap = readData(group);
					success = true;
				} catch (Exception e) {
					logger.error(e);
				}
			}
			
			List<String> pointList = new ArrayList<String>();
			for (Map.Entry<Integer, Data<Integer>> entry : pointMap.entrySet()) {
				Data<Integer> data= entry.getValue();
				short AS = entry.getValue().getAS();
				if(AS!=28)
				{
					if (isCache)
					{
						jedis.lpush(RedisListName, data.toString());
					}
					else 
					{
						pointList.add(data.toString());
					}
				}
			}
			if(pointList!=null && pointList.size() > 0 )
			{
				try
				{
					wdr.SendData(pointList);
				}catch(Exception e)
				{
					logger.error(e);
				}
			}

			long spend = System.currentTimeMillis() - time;
			// With a delay of 1000 ms and a 300 ms cycle, the thread sleeps 700 ms; a 1200 ms
			// cycle skips sleeping and logs a warning instead.
			long sleep = config.getDataSource().getDelay() - spend;
			if( sleep > 0 )
			{
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					logger.error(e);
				}
				logger.debug("Collect data from OPC spend " + spend + " ms," +
						"collection data size = " + pointMap.size() );
			}
			else
			{
				logger.warn("Collect data from OPC spend " + spend + " ms, out of rate time "+config.getDataSource().getDelay()+" ms.");
			}
		}
	}
	
	/**
	 * Adds the named items to the group on every call and reads them together after pausing
	 * `times` milliseconds. On any exception the returned map stays empty, so that cycle yields no
	 * readings.
	 */
	public static Map<Item, ItemState> getItemValue(Group opcgroup, String[] pointNames, long times) throws InterruptedException
	{	
		Map<Item, ItemState> itemStateMap = new HashMap<Item, ItemState>();
		try {
			opcgroup.setActive( true );

			Map<String,Item> itemMap;
			try {
				itemMap =  opcgroup.addItems(pointNames);
			} catch (AddFailedException e) {
				itemMap = e.getItems();// 没有找到的测点不读取
			}
  		
			int idx = 0;
			Item items[] = new Item[itemMap.size()];						

			for(Item item : itemMap.values())
			{
				items[idx++] = item;
			}
			Thread.sleep(times);
			itemStateMap  = opcgroup.read( true,items );

		} catch (Exception e2) {
			logger.error("OPC Server connection refused! please check net.");		
			connector.releaseConnection(opcgroup.getServer());// 断开组所在的连接, 采集线程下一周期重连并重建组
			
		}
		return itemStateMap;		
	}
	
}
