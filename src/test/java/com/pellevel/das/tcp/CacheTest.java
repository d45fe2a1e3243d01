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
		Thread.sleep(2500);
		int cached = jedis.llen(list);
		assertTrue("cached " + cached, cached >= 8);

		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		new Thread(new DataReceiver(port, new PrintStream(lines, true))).start();
		for (int i = 0; i < 100 && lines.toString().split("\n").length < cached; i++) {
			Thread.sleep(100);
		}
		String[] out = lines.toString().split("\n");
		assertTrue(lines.toString(), out.length >= cached);
		String last = "";
		for (String line : out) {
			String tm = line.substring(line.indexOf("tm="), line.indexOf(" type="));
			assertTrue(lines.toString(), tm.compareTo(last) >= 0);
			last = tm;
		}
	}
}
