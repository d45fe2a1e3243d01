/*
 * Runs collection and WriteDynRunnable with no receiver listening, so records pile up in Redis. It
 * then starts a DataReceiver and checks the backlog arrives oldest first. Next it closes the
 * receiver right after a batch drains and checks the list only grows while the receiver is down.
 * Finally it checks that the kept records reach a new receiver in order, none older than the last
 * time seen before.
 */
package com.pellevel.das.tcp;

import static org.junit.Assert.assertTrue;

import com.pellevel.das.DasApp;
import com.pellevel.das.RedisServer;
import com.pellevel.das.opc.OpcDasRunnable;
import com.pellevel.das.opc.cfg.OpcDasConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import stub.DataReceiver;

public class CacheTest {

	@Test
	public void cachedRecordsWaitInRedisAndGoOutOldestFirst() throws Exception {
		int port = DasApp.freePort();
		String list = "opcdas-cache-test";
		DasApp.create("datadest.port=" + port, "redis.listname=" + list);
		Jedis jedis = RedisServer.getRedis();
		jedis.del(list);

		OpcDasConfig config = OpcDasConfig.load();
		OpcDasConfig.readCSV();
		new OpcDasRunnable(config).start();
		new WriteDynRunnable(config).start();
		// At the default 1000 ms delay, 2.5 s gives two or three cycles of five points; at least 8
		// leaves slack.
		Thread.sleep(2500);
		int cached = jedis.llen(list);
		assertTrue("cached " + cached, cached >= 8);

		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		DataReceiver receiver = new DataReceiver(port, new PrintStream(lines, true));
		new Thread(receiver).start();
		String last = received(lines, cached, "");

		// 接收端在一批发出之后停下: 之后的记录都留在 redis 中, 回来后从旧到新到达
		for (int n = 0; n == 0; n = jedis.llen(list))
			Thread.sleep(5);
		while (jedis.llen(list) > 0)
			Thread.sleep(5);
		Thread.sleep(100); // 接收端读完这一批
		receiver.close();
		int kept = 0;
		// Watches the list for 250 × 10 ms = 2.5 s; a drop between samples would mean something
		// was sent to a closed receiver.
		for (int i = 0; i < 250; i++, Thread.sleep(10)) {
			int n = jedis.llen(list);
			assertTrue("sent while the receiver was down: " + kept + " -> " + n, n >= kept);
			kept = n;
		}
		assertTrue("kept " + kept, kept >= 8);
		lines = new ByteArrayOutputStream();
		new Thread(new DataReceiver(port, new PrintStream(lines, true))).start();
		received(lines, kept, last);
	}

	/** 等接收端收到 count 条, 检查从旧到新且不早于 last; 返回最后一条的时间 */
	private static String received(ByteArrayOutputStream lines, int count, String last) throws InterruptedException {
		// This waits up to 10 s for count lines.
		for (int i = 0; i < 100 && lines.toString().split("\n").length < count; i++) {
			Thread.sleep(100);
		}
		String[] out = lines.toString().split("\n");
		assertTrue(lines.toString(), out.length >= count);
		for (String line : out) {
			// Times are compared as text, which orders them only if the receiver prints
			// fixed-width timestamps.
			String tm = line.substring(line.indexOf("tm="), line.indexOf(" type="));
			assertTrue(lines.toString(), tm.compareTo(last) >= 0);
			last = tm;
		}
		return last;
	}
}
