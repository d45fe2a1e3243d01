/*
 * Tests DataArchiveRunnable, which moves records from the Redis list into 24-byte frames in files
 * under /data/opcdas/<yyyy-MM-dd>/, and checks the frame layout itself. The first test queues
 * three records with no receiver listening and plants an oversized old file. It expects a fresh
 * 72-byte archive, the old file deleted and the list empty. The second keeps pushing while
 * archiving runs and checks every record lands in the files exactly once. The third decodes one
 * frame field by field and checks its CRC.
 */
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
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ArchiveTest {

	@Test
	public void archivesToFilesWhileReceiverIsDown() throws Exception {
		String list = "opcdas-archive-test";
		// A freshly freed port with nothing listening means the receiver is down.
		DasApp.create("datadest.port=" + DasApp.freePort(), "datadest.cachesize=1", "redis.listname=" + list);
		Jedis jedis = RedisServer.getRedis();
		jedis.del(list);
		for (int key = 1; key <= 3; key++) {
			// lpush puts key 3 ("3.5") at the head, with keys 2 and 1 behind it.
			push(jedis, list, key, key + ".5", "AX");
		}
		// 超过 cachesize 的旧文件
		File old = new File("/data/opcdas/2000-01-01/000000");
		old.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(old, "rw");
		// 2 * 1024 * 1024 = 2,097,152 bytes.
		raf.setLength(2 * 1024 * 1024);
		raf.close();
		File today = new File("/data/opcdas/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// One second of slack, so a file written just now still counts if its lastModified is
		// rounded to whole seconds.
		long before = System.currentTimeMillis() - 1000;

		OpcDasConfig config = OpcDasConfig.load();
		OpcDasConfig.readCSV();
		new DataArchiveRunnable(config).start();
		File archive = null;
		// Polls for up to 100 × 100 ms = 10 s, stopping once an archive is found and the old file
		// is gone.
		for (int i = 0; i < 100 && (archive == null || old.exists()); i++) {
			Thread.sleep(100);
			for (File f : today.isDirectory() ? today.listFiles() : new File[0]) {
				// 72 bytes is three frames of 24, one per queued record.
				if (f.lastModified() >= before && f.length() == 72) {
					archive = f;
				}
			}
		}
		assertEquals(Integer.valueOf(0), jedis.llen(list));
		assertFalse(old.exists());
		// This removes the 2000-01-01 directory, which succeeds only if it is empty.
		old.getParentFile().delete();
		assertTrue(archive != null);
		byte[] frames = Files.readAllBytes(archive.toPath());
		archive.delete();
		// 与 redis 表同序(最新的在前), 每帧 CRC 正确
		for (int i = 0; i < 3; i++) {
			byte[] frame = new byte[24];
			System.arraycopy(frames, i * 24, frame, 0, 24);
			assertEquals(0, CRC.calcCrc16(frame));
			// The key sits at bytes 9..10; the first frame holds key 3, the newest.
			assertEquals(3 - i, ByteBuffer.wrap(frame).getShort(9));
		}
	}

	@Test
	public void recordsPushedWhileArchivingAreArchivedOnce() throws Exception {
		String list = "opcdas-archive-push-test";
		// 采集周期小于 1 秒
		DasApp.create("datadest.port=" + DasApp.freePort(), "datasource.delay=200", "redis.listname=" + list);
		Jedis jedis = RedisServer.getRedis();
		jedis.del(list);
		File today = new File("/data/opcdas/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		long before = System.currentTimeMillis() - 1000;
		OpcDasConfig config = OpcDasConfig.load();
		OpcDasConfig.readCSV();
		// 5 个点一分钟 1500 条; 归档时采集照常 lpush
		int count = 0;
		// end starts at Long.MAX_VALUE, so pushing runs until the archiver starts at count 2000
		// and then goes on for another second. Each value 7000000 + count is unique, so a
		// duplicate or a lost record is detectable.
		for (long end = Long.MAX_VALUE; System.currentTimeMillis() < end; count++) {
			push(jedis, list, 1, Integer.toString(7000000 + count), "R8");
			if (count == 2000) {
				new DataArchiveRunnable(config).start();
				end = System.currentTimeMillis() + 1000;
			}
		}
		Set<Double> archived = new HashSet<Double>();
		int frames = 0;
		// This waits up to 10 s until at least count matching frames exist and the list is empty.
		for (int i = 0; i < 100 && (frames < count || jedis.llen(list) > 0); i++) {
			Thread.sleep(100);
			// The counts are rebuilt on each pass because the archive files keep growing.
			archived.clear();
			frames = 0;
			for (File f : today.isDirectory() ? today.listFiles() : new File[0]) {
				// Files modified before the test started are read as empty, so earlier runs'
				// archives are ignored.
				ByteBuffer bytes = ByteBuffer.wrap(f.lastModified() >= before ? Files.readAllBytes(f.toPath()) : new byte[0]);
				for (int at = 0; at + 24 <= bytes.limit(); at += 24) {
					// The value double sits at bytes 14..21. Values outside this test's range
					// belong to other writers and are skipped.
					double av = bytes.getDouble(at + 14);
					if (av >= 7000000 && av < 7000000 + count) {
						archived.add(av);
						frames++;
					}
				}
			}
		}
		assertEquals(Integer.valueOf(0), jedis.llen(list));
		assertEquals(count, frames);
		// Equal frame and distinct-value counts mean each pushed record was archived exactly once.
		assertEquals(count, archived.size());
	}

	/** 如采集线程, lpush 一条品质好的数据 */
	private static void push(Jedis jedis, String list, int key, String av, String rt) {
		Data<Integer> data = new Data<Integer>();
		data.setKey(key);
		data.setAV(av);
		data.setAS((short) 192);
		data.setPN("Tag" + key);
		data.setTM(new Date());
		data.setRT(rt);
		jedis.lpush(list, data.toString());
	}

	@Test
	public void frameLayoutAndCrc() throws Exception {
		// Pins the CRC variant through its value on the ASCII check string "123456789".
		assertEquals(0x4B37, CRC.calcCrc16("123456789".getBytes("US-ASCII")));
		// Key 258 is 0x0102, and RT "DX" should give type byte 2.
		JSONObject point = new JSONObject("{\"key\":258,\"AV\":\"1.5\",\"AS\":192,\"TM\":\"2024-01-02 03:04:05\",\"RT\":\"DX\"}");
		ByteBuffer frame = ByteBuffer.wrap(DataArchiveRunnable.byteBufferParse(point));
		assertEquals((byte) 0xA0, frame.get(0));
		// Both sides parse the time in the default time zone, so the frame must hold epoch
		// seconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime() / 1000, frame.getLong(1));
		assertEquals(258, frame.getShort(9));
		assertEquals(2, frame.get(11));
		assertEquals(192, frame.getShort(12));
		assertEquals(1.5, frame.getDouble(14), 0);
		// The CRC occupies bytes 22..23 and makes the CRC over the whole frame zero.
		assertEquals(0, CRC.calcCrc16(frame.array()));
		frame.put(14, (byte) 1);
		assertTrue(CRC.calcCrc16(frame.array()) != 0);
	}
}
