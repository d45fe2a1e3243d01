/*
 * Answers servlet requests by writing JSON: current values of OPC points chosen by ID, a count of
 * points by quality code, and a constant status. Point IDs come from a configured table whose
 * first row names its columns, and the OPC item name is the PN column wrapped in the configured
 * prefix and subfix. Reads go through queryPointValue, which borrows a pooled OPC server
 * connection and always hands it back. The quality counters and their timestamp are instance state
 * shared across requests, so GetJsonPointsQuality is synchronized and serves cached counts for up
 * to ten minutes.
 */
package com.pellevel.das;

import com.pellevel.das.opc.OpcConnector;
import com.pellevel.das.opc.OpcDasRunnable;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.das.pojo.Point;
import com.pellevel.das.pojo.PointStatus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;

public class WebDasControllerImpl implements WebDasController {
	
	private OpcConnector connector;
	private Logger logger = Logger.getLogger(WebDasControllerImpl.class);
	private OpcDasConfig config;
	/**
	 * SimpleDateFormat is not thread-safe and this instance is static, so every format call locks
	 * on it.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Counts from the last quality scan; date records when that scan started.
	 */
	private int badCount = 0;
	private int timeoutCount = 0;
	private int goodCount = 0;
	private int totalCount = 0;
	private Date date = new Date();
	

	public WebDasControllerImpl(OpcDasConfig config, OpcConnector connector) {
		this.config = config;
		this.connector = connector;
	}
	
	
	/**
	 * Json格式显示
	 * @param request 请求
	 * @param response 响应
	 * @param points 点名
	 */
	@Override
	public void GetJsonPoints(HttpServletRequest request,HttpServletResponse response, String points) {
		// Only the whole string is trimmed, so for "3, 7" the second ID becomes " 7" and matches
		// no row.
		String[] pointIds = points.trim().split(",");
		try {
			List<List<String>> pointList = config.getPointList();
			List<String> list = new ArrayList<String>();
			// Row 0 is the header, so data rows start at index 1; a missing column gives -1, and
			// get(-1) throws into the catch below.
			int pn_index = pointList.get(0).indexOf("PN");
			int id_index = pointList.get(0).indexOf("ID");
			Map<String, Integer> pointIdMap = new HashMap<String, Integer>();
			String prefix = config.getDataSource().getPrefix();
			String subfix = config.getDataSource().getSubfix();
			// Every row is checked against every requested ID, so a repeated ID adds the same item
			// name twice.
			for(int i=1;i<pointList.size();i++){
				for(int j=0;j<pointIds.length;j++){
					if(pointList.get(i).get(id_index).equals(pointIds[j])){
						String t = pointList.get(i).get(pn_index);
						list.add(prefix+t+subfix);
						pointIdMap.put(prefix+t+subfix, new Integer(pointList.get(i).get(id_index)));
					}
				}
			}
			String[] pointNames = new String[list.size()];
			int c =0 ;
			for(String s : list){
				pointNames[c++] = s;
			}
			// On an OPC failure queryPointValue returns an empty map, and the response becomes an
			// empty JSON array.
			Map<Item,ItemState> itemStateMap = queryPointValue(pointNames);
			List<Point> pointListHtml = parseMapForHtml(itemStateMap);
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(response.getWriter(),pointListHtml);
			response.getWriter().flush();
		}catch (Exception e) {
			logger.error(e);
		}finally{
			try {
				// The writer is closed even when reading or writing failed.
				response.getWriter().close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		

	}


	/**
	 * Builds one Point per item read, keyed by the ID that config.getPointIdMap() holds for the
	 * full item name. A name with no entry unboxes null, throws, and abandons the whole response.
	 */
	private List<Point> parseMapForHtml(Map<Item, ItemState> itemStateMap) throws Exception {
		List<Point> pointListHtml = new ArrayList<Point>();
		if(itemStateMap!=null&&itemStateMap.size()>0){
			for(Map.Entry<Item,ItemState> entry:itemStateMap.entrySet()){
				Point point = new Point();
				String pointName = entry.getKey().getId();
				int key = config.getPointIdMap().get(pointName);
				short AS = entry.getValue().getQuality();			
				Date TM = entry.getValue().getTimestamp().getTime();
				double AV = 0;
				try {
					// The value is first parsed from its string form; if that fails, the raw
					// object is read as a Number, and anything else throws.
					String av = entry.getValue().getValue().getObjectAsString2(); 
					AV = Double.valueOf(av);
				} catch (Exception e) {
					AV = ((Number) entry.getValue().getValue().getObject()).doubleValue();
				}
				
				point.setID(key);
				point.setAV(Double.toString(AV));
				synchronized (dateFormat) {
					point.setTM(dateFormat.format(TM));
				}
				point.setAS(Short.toString(AS));
				pointListHtml.add(point);
			}
		}
		
		return pointListHtml;
	}


	/**
	 * Each call adds a new group, named by the configured caption, to the borrowed server before
	 * reading; any error is logged and an empty map is returned.
	 */
	private Map<Item, ItemState> queryPointValue(String[] pointNames){
		Map<Item,ItemState> map = new HashMap<Item, ItemState>();	
		Server server = connector.borrowConnection();
		String caption = config.getDataSource().getCaption();
		try{			
			Group group = null;
			group = server.addGroup(caption);
			map = OpcDasRunnable.getItemValue(group, pointNames, 0L);// 获取数据和数据的get
		}catch (Exception e) {
			logger.error(e);
			
		}finally{
			connector.releaseConnection(server);
		}
		return map;
	}
	
	/**
	 * 点的质量戳的好坏点的统计
	 * @param request 请求
	 * @param response 响应
	 */
	@Override
	public synchronized void GetJsonPointsQuality(HttpServletRequest request,HttpServletResponse response){
		// PN values are used as map keys, so duplicate rows collapse into a single item name.
		List<List<String>> pointList = config.getPointList();
		String prefix = config.getDataSource().getPrefix();
		String subfix = config.getDataSource().getSubfix();
		int pn_index = pointList.get(0).indexOf("PN");
		Map<String,String> pointMap = new HashMap<String, String>();
		for(int i=1;i<pointList.size();i++){
			String t = pointList.get(i).get(pn_index);
			pointMap.put(t, t);
		}
		int count = 0;
		String[] pointNames = new String[pointMap.size()];
		for(String s : pointMap.keySet()){
			pointNames[count++] = prefix+s+subfix;
		}
		
		long time = (new Date().getTime() - date.getTime());
		
		// A scan runs when nothing was counted last time or more than 600000 ms have passed. A
		// call five minutes after a scan gets the cached counts; a call after eleven minutes
		// rescans.
		if(totalCount == 0||(time > 10*60*1000) ){
			badCount = 0;
			timeoutCount = 0;
			goodCount = 0;
			totalCount = 0;
			date = new Date();
			Map<Item,ItemState> itemStateMap = queryPointValue(pointNames);
			totalCount = itemStateMap.size();
			for(Map.Entry<Item,ItemState> entry : itemStateMap.entrySet()){
				short errcode = entry.getValue().getQuality();
				// Only qualities 0, 28 and 192 are counted separately; any other code is printed
				// and counts only toward the total, so bad + timeout + good can be below total.
				if(errcode == 0){//差的点
					badCount++;
				}else if(errcode == 28){//超时点
					timeoutCount++;
				}else if(errcode == 192){
					goodCount++;
				}else{
					System.out.println(errcode);
				}
			}
			try {
				// The sleep happens while the lock is held, so concurrent callers wait at least a
				// second behind a rescan.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
		
		
		PointStatus pointStatus = new PointStatus();
		
		pointStatus.setBad(badCount);
		pointStatus.setGood(goodCount);
		pointStatus.setTimeout(timeoutCount);
		pointStatus.setTotal(totalCount);
		
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(response.getWriter(),pointStatus);
		}catch (Exception e) {
			logger.error(e);
		}
		
	}

	
	/**
	 * 关闭服务
	 */
	@Override
    public void stopServer()
    {
        // Ends the whole JVM, not just the web layer.
        System.exit(0);
    }
	
	/**
	 * 判断服务状态是否正常
	 * @param request 请求
	 * @param response 响应
	 */
	@Override
    public void GetStatus(HttpServletRequest request,HttpServletResponse response)
    {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// The body is always the JSON literal true.
			mapper.writeValue(response.getWriter(),true);
		}catch (Exception e) {
			logger.error(e);
		}       
    }
	
	
}
