package com.pellevel.das.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pellevel.das.DasApp;
import com.pellevel.das.RedisServer;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.das.pojo.Data;
import com.pellevel.das.tcp.CRC;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ArchiveTest {

	@Test
	public void archivesToFilesWhileReceiverIsDown() throws Exception {
		String list = "opcdas-archive-test";
		DasApp.create("datadest.port=" + DasApp.freePort(), "datadest.cachesize=1", "redis.listname=" + list);
		Jedis jedis = RedisServer.getRedis();
		jedis.del(list);
		for (int key = 1; key <= 3; key++) {
			Data<Integer> data = new Data<Integer>();
			data.setKey(key);
			data.setAV(key + ".5");
			data.setAS((short) 192);
			data.setPN("Tag" + key);
			data.setTM(new Date());
			data.setRT("AX");
			jedis.lpush(list, data.toString());
		}
		// 超过 cachesize 的旧文件
		File old = new File("/data/opcdas/2000-01-01/000000");
		old.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(old, "rw");
		raf.setLength(2 * 1024 * 1024);
		raf.close();
		File today = new File("/data/opcdas/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		long before = System.currentTimeMillis() - 1000;

		OpcDasConfig config = OpcDasConfig.load();
		OpcDasConfig.readCSV();
		new DataArchiveRunnable(config).start();
		File archive = null;
		for (int i = 0; i < 100 && (archive == null || old.exists()); i++) {
			Thread.sleep(100);
			for (File f : today.isDirectory() ? today.listFiles() : new File[0]) {
				if (f.lastModified() >= before && f.length() == 72) {
					archive = f;
				}
			}
		}
		assertEquals(Integer.valueOf(0), jedis.llen(list));
		assertFalse(old.exists());
		old.getParentFile().delete();
		assertTrue(archive != null);
		byte[] frames = Files.readAllBytes(archive.toPath());
		archive.delete();
		// 与 redis 表同序(最新的在前), 每帧 CRC 正确
		for (int i = 0; i < 3; i++) {
			byte[] frame = new byte[24];
			System.arraycopy(frames, i * 24, frame, 0, 24);
			assertEquals(0, CRC.calcCrc16(frame));
			assertEquals(3 - i, ByteBuffer.wrap(frame).getShort(9));
		}
	}

	@Test
	public void frameLayoutAndCrc() throws Exception {
		assertEquals(0x4B37, CRC.calcCrc16("123456789".getBytes("US-ASCII")));
		JSONObject point = new JSONObject("{\"key\":258,\"AV\":\"1.5\",\"AS\":192,\"TM\":\"2024-01-02 03:04:05\",\"RT\":\"DX\"}");
		ByteBuffer frame = ByteBuffer.wrap(DataArchiveRunnable.byteBufferParse(point));
		assertEquals((byte) 0xA0, frame.get(0));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime() / 1000, frame.getLong(1));
		assertEquals(258, frame.getShort(9));
		assertEquals(2, frame.get(11));
		assertEquals(192, frame.getShort(12));
		assertEquals(1.5, frame.getDouble(14), 0);
		assertEquals(0, CRC.calcCrc16(frame.array()));
		frame.put(14, (byte) 1);
		assertTrue(CRC.calcCrc16(frame.array()) != 0);
	}
}
