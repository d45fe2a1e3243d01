/*
 * Runs OpcDasRunnable against the stub OPC library with caching off, while a DataReceiver prints
 * one line per decoded frame. It checks the forwarded ids, types, qualities and values. It also
 * checks that the quality-28 point and a point absent from the OPC server are not forwarded.
 * Finally it checks that forwarding resumes after Group.failingReads forces one failed read.
 */
package com.pellevel.das.opc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pellevel.das.DasApp;
import com.pellevel.das.opc.cfg.OpcDasConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;
import org.openscada.opc.lib.da.Group;

import stub.DataReceiver;

public class CollectionTest {

	@Test
	public void collectsAndForwardsWithoutCache() throws Exception {
		int port = DasApp.freePort();
		File base = DasApp.create("datadest.cachesize=0", "datadest.port=" + port);
		FileWriter w = new FileWriter(new File(base, "app/config/points.csv"), true);
		// Point 6 names an item the stub server lacks; the assertion below shows readCSV leaves it
		// out of the point name list.
		w.write("6,Missing,AX,not on the OPC server\n");
		w.close();
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		// The receiver starts before collection, so the first frames are not lost.
		new Thread(new DataReceiver(port, new PrintStream(lines, true))).start();

		OpcDasConfig config = OpcDasConfig.load();
		OpcDasConfig.readCSV();
		OpcDasRunnable das = new OpcDasRunnable(config);
		assertFalse(config.getPointNameList().contains("Channel1.Device1.Missing"));
		das.start();
		// This waits up to 10 s for id 5, the last point, to arrive.
		for (int i = 0; i < 100 && !lines.toString().contains("id=5 "); i++) {
			Thread.sleep(100);
		}
		String out = lines.toString();
		assertTrue(out, out.contains("id=1 ") && out.contains("type=1 as=192 av=1.5"));
		assertTrue(out, out.contains("id=2 ") && out.contains("type=2 as=192 av=1.0"));
		assertTrue(out, out.contains("id=3 ") && out.contains("type=0 as=0 av=-7.0"));
		assertTrue(out, out.contains("id=5 ") && out.contains("type=0 as=192 av=36.6"));
		// 品质 28 的数据不转发
		assertFalse(out, out.contains("id=4 "));
		assertFalse(out, out.contains("CRC error"));

		// 一次读失败(如与 OPC 主机的网络中断)之后重连, 照常转发
		Group.failingReads = 1;
		// Busy-waits until the stub has used up the forced failure.
		while (Group.failingReads > 0) {
			Thread.sleep(10);
		}
		// Clearing the output means only frames sent after the reconnect count, within 5 s.
		lines.reset();
		for (int i = 0; i < 50 && !lines.toString().contains("id=5 "); i++) {
			Thread.sleep(100);
		}
		assertTrue(lines.toString(), lines.toString().contains("id=1 ") && lines.toString().contains("id=5 "));
	}
}
