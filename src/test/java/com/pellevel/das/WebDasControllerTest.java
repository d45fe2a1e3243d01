/*
 * Exercises WebDasControllerImpl's HTTP handlers against stub OPC data. setUp builds a temp
 * deployment whose item names carry a ".PV" suffix, loads the config and point table, and wraps
 * the controller around an OpcConnector. Each test then checks the text a handler writes into a
 * proxy response. The stop test runs stopServer in a child JVM and expects it to exit with status
 * 0 well before its own 60-second fallback exit(1).
 */
package com.pellevel.das;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellevel.das.opc.OpcConnector;
import com.pellevel.das.opc.cfg.OpcDasConfig;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class WebDasControllerTest {

	private WebDasController controller;

	@Before
	public void setUp() throws Exception {
		// OPC 项名带后缀 .PV
		File items = File.createTempFile("opc-items", ".csv");
		String text = new String(Files.readAllBytes(new File("stubs/hosts/opc-items.csv").toPath()), "UTF-8");
		// In multiline mode "^([^,]+)," matches the first column of every line, so "a,b" becomes
		// "a.PV,b". That makes the stub item names agree with the datasource.subfix setting passed
		// below.
		Files.write(items.toPath(), text.replaceAll("(?m)^([^,]+),", "$1.PV,").getBytes("UTF-8"));
		System.setProperty("opc.items", items.getPath());
		DasApp.create("datasource.subfix=.PV");
		OpcDasConfig config = OpcDasConfig.load();
		controller = new WebDasControllerImpl(config, new OpcConnector(config));
		// readCSV is static and runs after the controller is built, so the controller sees the
		// point table loaded here.
		OpcDasConfig.readCSV();
	}

	@Test
	public void status() {
		StringWriter body = new StringWriter();
		controller.GetStatus(null, DasApp.response(body));
		assertEquals("true", body.toString());
	}

	@Test
	public void jsonPointsOfEveryType() {
		StringWriter body = new StringWriter();
		// Ids 1 to 5 span the stub's point types; the values come back as strings with a decimal
		// part, such as 1 as "1.0".
		controller.GetJsonPoints(null, DasApp.response(body), "1,2,3,4,5");
		String json = body.toString();
		assertTrue(json, json.startsWith("[{\"ID\":"));
		assertTrue(json, json.contains("\"ID\":1,\"AV\":\"1.5\""));
		assertTrue(json, json.contains("\"ID\":2,\"AV\":\"1.0\""));
		assertTrue(json, json.contains("\"ID\":3,\"AV\":\"-7.0\""));
		assertTrue(json, json.contains("\"ID\":4,\"AV\":\"100000.0\""));
		assertTrue(json, json.contains("\"ID\":5,\"AV\":\"36.6\""));
		assertTrue(json, json.contains("\"AS\":\"28\""));
	}

	@Test
	public void rejectedItemIsLeftOutOfTheAnswer() throws Exception {
		// user.dir is app/bin, so its parent's config/points.csv is the copied point table. The
		// table is replaced by two rows, the second naming an item the stub server does not have,
		// and is then re-read.
		File csv = new File(new File(System.getProperty("user.dir")).getParentFile(), "config/points.csv");
		java.nio.file.Files.write(csv.toPath(), "ID,PN,RT\n1,Tag1,AX\n9,Missing,AX\n".getBytes("UTF-8"));
		OpcDasConfig.readCSV();
		StringWriter body = new StringWriter();
		controller.GetJsonPoints(null, DasApp.response(body), "1,9");
		String json = body.toString();
		assertTrue(json, json.contains("\"ID\":1,"));
		assertTrue(json, !json.contains("\"ID\":9"));
	}

	@Test
	public void pointsQuality() {
		StringWriter body = new StringWriter();
		controller.GetJsonPointsQuality(null, DasApp.response(body));
		// The expected counts are 5 points in total: 3 good, 1 bad and 1 timed out.
		assertEquals("{\"bad\":1,\"good\":3,\"timeout\":1,\"total\":5}", body.toString());
	}

	@Test
	public void stopEndsTheProcess() throws Exception {
		// A separate JVM is used because the test expects stopServer to end the process, which
		// would otherwise end the test run.
		String java = System.getProperty("java.home") + "/bin/java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Stop.class.getName())
				.redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	public static class Stop {
		public static void main(String[] args) throws Exception {
			// Null config and connector are passed. If stopServer returns without exiting, the
			// sleep and exit(1) make the exit-code assertion fail; if the child hangs past 60 s,
			// waitFor returns false.
			new WebDasControllerImpl(null, null).stopServer();
			Thread.sleep(60000);
			System.exit(1);
		}
	}
}
