/*
 * Runs a background loop that moves point records from a Redis list into binary files under
 * /data/opcdas/, one directory per day and one file per archive named by time. Each cycle it first
 * prunes the oldest file once the folder exceeds the configured size in MB. It then archives when
 * the TCP link is down and the list is either stalled or holds a minute's worth of records, or
 * when a day has passed, or when the list reaches 500000 entries. Each JSON record is written as a
 * 24-byte frame ending in a CRC.
 */
package com.pellevel.das.cache;

import com.pellevel.das.RedisServer;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.das.tcp.CRC;
import com.pellevel.das.tcp.TcpClient;
import com.pellevel.log.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * description:
 *   tcp 不可以连接且redis缓存满了，或者24小时或者redis数据超过50w时，将redis中的数据写入本地文件
 *   本地缓存的文件大小 > 设置的大小 时删除最旧的文件
  */
public class DataArchiveRunnable implements Runnable {
	
	private boolean stop = false;
	
	private OpcDasConfig config;
	
	/**
	 * Static, so each new instance replaces the thread that start() will launch.
	 */
	private static Thread thread;
	
	Jedis jedis;
	
	TcpClient tcpClient = null;
	
	private static final String AS = "AS";
	
	private static final String TM = "TM";
	
	private static final String RT = "RT";
	
	private static final String AV = "AV";
	
	private static final String KEY = "key";
	
	/**
	 * Records expected in one minute, pointTotal * 60000 / delay; 200 points at a 1000 ms delay
	 * give 12000.
	 */
	private int cachetotal = 100000;
	
	/**
	 * Size limit in MB for everything under path.
	 */
	private int cachesize = 0;
	
	int delay = 1000;
	
	int pointTotal = 0;

	private final String path = "/data/opcdas/";
	
	private Logger logger = LoggerFactory.getInstance(DataArchiveRunnable.class);

	private final DateFormat ymdDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final DateFormat hmsDateFormat = new SimpleDateFormat("HHmmss");
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public DataArchiveRunnable(OpcDasConfig config) {
		this.config = config;
		jedis = RedisServer.getRedis();
		
		thread = new Thread(this);
		tcpClient = new TcpClient(config);
		
		cachesize = config.getDataDest().getCachesize();
		
		delay = config.getDataSource().getDelay();// 毫秒
		
		pointTotal = config.getPointNameList().size();

		// The long literal keeps the product from overflowing int; a delay of zero throws
		// ArithmeticException.
		cachetotal = (int)(pointTotal*60000L/delay);
	}
	
	public void start()
	{
		thread.start();
	}

	@Override
	public void run() {
		long startTime = new Date().getTime();
		int redisTotal = 0;
		while(!stop){
			deleteOutFile();
			boolean conn_flag = tcpClient.TestTcpConn();
			long currentTime = new Date().getTime();
			String redisListName = config.getRedisListName();
			if(jedis == null){// 构造时 redis 不可以连接: 每周期再连, 连上之前不归档
				jedis = RedisServer.getRedis();
			}
			int redisLength = jedis == null ? redisTotal : jedis.llen(redisListName);
			boolean IsCache = false;
			if(redisTotal!=0 && redisTotal == redisLength){//推送了相同的数据和时间
				IsCache = true;
			}
			
			boolean day_flag = false;
			// 86400000 ms is 24 hours. Setting cachetotal to the whole length makes startTotal 0,
			// so the entire list is archived.
			if((currentTime - startTime) >= 86400000l){
				startTime = currentTime;
				cachetotal = redisLength;
				day_flag = true;
			}
			if(redisLength >= 500000){
				day_flag = true;
			}
		
			
			if(jedis != null && (( !conn_flag && (IsCache || redisLength >= cachetotal) ) || day_flag )){ //没有推送的服务  或者 缓存设置的值
				 // With 15000 entries and a cachetotal of 12000, startTotal is 3000, and the range
				 // -12000..-1 takes the 12000 oldest entries at the tail.
				 int startTotal = redisLength - cachetotal;// 0<--->redisLength   0<--->startTotal 
				 if(redisLength-cachetotal < 0){
					 startTotal = 0;
				 }
				 // lpush 加在表头, 从表尾算下标: 其间新加的数据不移动要归档的一段
				 List<String> pointStringList = jedis.lrange(redisListName, startTotal - redisLength, -1);
				 if(jedis.llen(redisListName).intValue() >= pointStringList.size()){
					 // Keeps indices 0 through -(n+1), dropping exactly the n tail entries just
					 // read.
					 jedis.ltrim(redisListName, 0, -(pointStringList.size()+1));
				 }else if(redisLength == pointStringList.size()){
					 jedis.del(redisListName);
				 }
				 createFile(pointStringList);
				 // Restores the one-minute threshold after a daily override.
				 cachetotal = (int)(pointTotal*60000L/delay);
			}
			redisTotal = redisLength;
			try {
				// The delay is read from config again on each cycle.
				Thread.sleep(config.getDataSource().getDelay());
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
	}

	
	private boolean createFile(List<String> list){
		// Files from two archives in the same second share one name and are appended to, because
		// the stream opens in append mode.
		String filesPath = path + ymdDateFormat.format(new Date());
		File cacheFile = new File(filesPath);
		if(!cacheFile.exists()){
			cacheFile.mkdirs();
		}
		String filePath = filesPath + "/" + hmsDateFormat.format(new Date());
		File files = new File(filesPath);
		if(!files.exists()){
			files.mkdirs();
		}
		File file = new File(filePath);
		try {
			file.createNewFile();
		} catch (IOException e) {
			logger.error(e);
			return false;
		}
		return writeDataToLocal(file,list);
	}
	
	
	private boolean writeDataToLocal(File file,List<String> lists){
		try {
			FileOutputStream fos = new FileOutputStream(file,true);
			if(lists!=null&&lists.size()>0){
				for (String pointStr : lists) {
					try {
						// A record that fails to parse or encode is logged and skipped, and the
						// rest are still written.
						JSONObject point = new JSONObject(pointStr);
						byte[] bytes = byteBufferParse(point);
						fos.write(bytes);
						fos.flush();
					} catch (Exception e) {
						logger.error(e);
					}
				}
			}
			fos.close();
			return true;
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}


	/**
	 * Frame layout (ByteBuffer is big-endian): byte 0 is the constant 0xA0, bytes 1-8 hold TM as
	 * epoch seconds, bytes 9-10 the key, byte 11 is 1 for AX, 2 for DX and 0 otherwise, bytes
	 * 12-13 AS, bytes 14-21 AV, and bytes 22-23 the CRC. The method is static synchronized because
	 * it uses the shared static df.
	 */
	public static synchronized byte[] byteBufferParse(JSONObject point) throws Exception {
		byte[] buf = new byte[12*2];
		buf[0] = (byte)0xA0;
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		long tm = (df.parse(point.getString(TM)).getTime());
		LongBuffer longBuffer = byteBuffer.asLongBuffer();
		longBuffer.put(tm/1000);
		byte[] bytes = byteBuffer.array();
		for(int j=0;j<bytes.length;j++){
			buf[1+j] = bytes[j];
		}
		ByteBuffer pointIdBuffer = ByteBuffer.allocate(2);
		// Keys above 32767 wrap to negative values in the frame.
		short pointId = (short)point.getInt(KEY);
		ShortBuffer shortBuffer = pointIdBuffer.asShortBuffer();
		shortBuffer.put(pointId);
		byte[] pointIdBytes = pointIdBuffer.array();
		for(int j=0;j<pointIdBytes.length;j++){
			buf[9+j] = pointIdBytes[j];
		}
		String rt = point.getString(RT);
		if(rt.equals("AX")){
			buf[11] = (byte)0x1;
		}else if(rt.equals("DX")){
			buf[11] = (byte)0x2;
		}
		
		ByteBuffer statusBuffer = ByteBuffer.allocate(2);
		short as = (short)point.getInt(AS);
		ShortBuffer statusShortBuffer = statusBuffer.asShortBuffer();
		statusShortBuffer.put(as);
		byte[] statusBytes = statusBuffer.array();
		for(int j=0;j<statusBytes.length;j++){
			buf[12+j] = statusBytes[j];
		}
		
		ByteBuffer valueBuffer = ByteBuffer.allocate(8);
		double av = point.getDouble(AV);
		DoubleBuffer doubleBuffer = valueBuffer.asDoubleBuffer();
		doubleBuffer.put(av);
		byte[] valueBytes = valueBuffer.array();
		for(int j=0;j<valueBytes.length;j++){
			buf[14+j] = valueBytes[j];
		}		
		byte[] newbyte = new byte[12*2 - 2];
		for(int i=0;i<newbyte.length;i++){
			newbyte[i] = buf[i];
		}
		// CRC of the first 22 bytes goes into the last two bytes, low byte first
		int crc = CRC.calcCrc16(newbyte);
		ByteBuffer crcBuffer = ByteBuffer.allocate(2);
		ShortBuffer crcShortBuffer = crcBuffer.asShortBuffer();
		crcShortBuffer.put((short)crc);
		byte[] crcBytes = crcBuffer.array();
		for(int j=0;j<crcBytes.length;j++){
			buf[12*2 - 1-j] = crcBytes[j];
		}
		return buf;
	}

	/**
	 * Sums file lengths recursively; a directory that cannot be listed counts as zero.
	 */
	private long getTotalSizeOfFilesInDir(final File file) {
	    if (file.isFile())
	        return file.length();
	    final File[] children = file.listFiles();
	    long total = 0;
	    if (children != null)
	        for (final File child : children)
	            total += getTotalSizeOfFilesInDir(child);
	    return total;
	}

	
	private boolean deleteOutFile(){
		File opcdasFiles = new File(path);
		long opcdasFileSize = getTotalSizeOfFilesInDir(opcdasFiles);
		// Converts bytes to MB; 1572864 bytes gives 1.5.
		double size = opcdasFileSize/(1024l)/(1024.0);
		boolean flag = true;
		// At most one file or directory is deleted per cycle, so an overshoot shrinks one step per
		// loop.
		if(size > cachesize){
			File dateFile = searchOldFile();
			if(dateFile.isDirectory()){
				File[] fileslist = dateFile.listFiles();
				if(fileslist!=null&&fileslist.length>0){
					String fileName = "";
					for(int i=0;i<fileslist.length;i++){
						// Chooses the file whose name, without the zip suffix, parses to the
						// earliest HHmmss time; names that do not parse are logged and skipped.
						String filesName = fileslist[i].getName().replaceAll(".zip", "");
						try {
							if("".equals(fileName)){
								fileName = fileslist[i].getName();
							}
							if(hmsDateFormat.parse(filesName).getTime()<hmsDateFormat.parse(fileName).getTime()){
								fileName = filesName;
							}
						} catch (ParseException e) {
							logger.error(e);
						}
					}
					String filepath = path + dateFile.getName() + "/" + fileName;
					flag = new File(filepath).delete();
					if(flag){
						logger.info(fileName+" delete success!");
					}
				}else{
					// A day directory with no files left is removed itself.
					flag = dateFile.delete();
				}
			}
		}
		if(!flag){
			logger.warn("删除文件夹失败！");;
		}
		return flag;
	}
	
	/**
	 * Returns the entry under path whose yyyy-MM-dd name is the earliest date, or null when path
	 * is not a directory or is empty.
	 */
	public File searchOldFile(){
		String filesName = "";
		File file = new File(path);
		if(file.isDirectory()){
			String[] filelist = file.list();
			if(filelist!=null&&filelist.length>0){
				for(int i=0;i<filelist.length;i++){
					String fileName = filelist[i];
					try {
						if("".equals(filesName)){
							filesName = fileName;
						}
						if(ymdDateFormat.parse(fileName).getTime()<ymdDateFormat.parse(filesName).getTime()){
							filesName = fileName;
						}
					} catch (ParseException e) {
						logger.error(e);
					}
				}
				return new File(path+"/"+filesName);
			}
		}
		return null;
		
	}
}
