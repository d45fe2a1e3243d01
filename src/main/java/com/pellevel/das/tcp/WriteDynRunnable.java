/*
 * Drains a Redis list of collected point records to the receiver on its own thread. Each cycle
 * reads up to BATCH records from the list's tail and orders them oldest first. It turns each JSON
 * record into a frame through DataArchiveRunnable.byteBufferParse, sends all the frames in one
 * TcpClient write, and then trims the sent records from the list.
 */
package com.pellevel.das.tcp;

import com.pellevel.das.RedisServer;
import com.pellevel.das.cache.DataArchiveRunnable;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * description: 把采集的数据转换为数据帧发送到接收端; 有缓存时从 redis 中取最旧的数据发送,
 *   接收端不可以连接时数据留在 redis 中
 */
public class WriteDynRunnable implements Runnable {

	/**
	 * lrange with -BATCH..-1 yields the last 1000 entries, or the whole list when it is shorter.
	 */
	private static final int BATCH = 1000;

	private boolean stop = false;

	private OpcDasConfig config;

	private TcpClient tcpClient;

	private Logger logger = LoggerFactory.getInstance(WriteDynRunnable.class);

	public WriteDynRunnable(OpcDasConfig config) {
		this.config = config;
		tcpClient = new TcpClient(config);
	}

	public void start() {
		new Thread(this).start();
	}

	/**
	 * 发送数据, 每条 JSON 数据一个 24 字节的数据帧
	 */
	public void SendData(List<String> list) throws Exception {
		// Frames are concatenated so a batch goes out in one send. A record that fails to convert
		// is logged and left out of the buffer, but run still trims it with its batch.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String pointStr : list) {
			try {
				bytes.write(DataArchiveRunnable.byteBufferParse(new JSONObject(pointStr)));
			} catch (Exception e) {
				logger.error(e);
			}
		}
		tcpClient.send(bytes.toByteArray());
	}

	@Override
	public void run() {
		Jedis jedis = RedisServer.getRedis();
		String redisListName = config.getRedisListName();
		while (!stop) {
			boolean sent = false;
			try {
				// While jedis stays null, lrange throws, the error is logged and the loop sleeps,
				// so reconnection is retried once per cycle.
				if (jedis == null) { // 启动时 redis 不可以连接: 每周期再连
					jedis = RedisServer.getRedis();
				}
				// lpush 的数据最旧的在表尾
				List<String> list = jedis.lrange(redisListName, -BATCH, -1);
				if (list.size() > 0) {
					Collections.reverse(list);
					SendData(list);
					// This runs only after SendData returns, so a failed send keeps the records.
					// With 1500 queued and 1000 sent, ltrim(0, -1001) keeps the 500 newer ones;
					// records lpushed meanwhile go to the head and are kept.
					jedis.ltrim(redisListName, 0, -(list.size() + 1));
					sent = true;
				}
			} catch (Exception e) {
				logger.error(e);
			}
			// There is no pause after a send, so a backlog drains batch after batch.
			if (!sent) {
				try {
					Thread.sleep(config.getDataSource().getDelay());
				} catch (InterruptedException e) {
					logger.error(e);
				}
			}
		}
	}
}
