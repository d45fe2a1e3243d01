/*
 * Round-trips the OPF and CSV formats against a stub real-time database server. setUp starts
 * RtdbServer on a free port, opens a session connection and imports demo.opf, and tearDown frees
 * the connection and closes the server. Tests cover the CSV export layout and the exact OPF text
 * of point, node and database exports. They also check how INSERT, REPLACE, UPDATE and DELETE
 * blocks change nodes and points, that an exported node imports unchanged into a second server,
 * and that a malformed block raises FileFormatException at its row once the blocks before it have
 * run.
 */
package com.pellevel.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPConnectsFactory;
import com.pellevel.net.OPSessionConnects;
import com.pellevel.net.OPStaticInfo;
import com.pellevel.net.scheme.OPSchemeField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.RtdbServer;

public class ExportImportTest {

	/**
	 * These are the five points demo.opf creates under node DEMO, in export order.
	 */
	private static final String[] POINTS = { "AI001", "DI001", "CNT01", "TOT01", "FLOW1" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RtdbServer server;
	private OPSessionConnects connects;
	private IOPConnect conn;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reports.
		server = new RtdbServer(0);
		server.start();
		connects = OPConnectsFactory.getSessionConnects("127.0.0.1", server.getPort(), null, null);
		conn = connects.getConnect();
		// 测试输入: 节点 DEMO 和 5 个点
		new OPFImporter().importData(conn, new File(getClass().getResource("demo.opf").toURI()));
	}

	@After
	public void tearDown() throws Exception {
		connects.freeConnect(conn);
		server.close();
	}

	private File write(String text, IOPConnect connect) throws Exception {
		File file = tmp.newFile();
		// The import files are encoded with the charset the database's metadata reports.
		Writer out = new OutputStreamWriter(new FileOutputStream(file), connect.getDataBaseMetaData().getEncoding());
		out.write(text);
		out.close();
		return file;
	}

	private OPStaticInfo point(IOPConnect connect, String name) throws Exception {
		// Full point names are database W3, then the node, then the point name.
		return connect.getPointStaticInfo("W3.DEMO." + name);
	}

	@Test
	public void csvWritesTheTemplateHeaderThenOneRowPerPoint() throws Exception {
		StringBuilder head = new StringBuilder();
		// The expected header is the point's field template names, joined by commas in map order.
		for (OPSchemeField field : point(conn, "AI001").getFieldTemp().getFieldMap().values()) {
			head.append(head.length() == 0 ? "" : ",").append(field.getName());
		}
		CVSExporter csv = new CVSExporter();
		String[] one = csv.exportOPPoint(conn, "W3.DEMO.AI001").toString().split("\n");
		// A single-point export is the header line plus exactly one row.
		assertEquals(2, one.length);
		assertEquals(head.toString(), one[0]);
		assertTrue(one[1], one[1].contains(",0000000000000000,\"AI001\",\"\",\"Inlet pressure\",\"MPa\","));
		String node = csv.exportOPNode(conn, "W3.DEMO").toString();
		String[] lines = node.split("\n");
		assertEquals(1 + POINTS.length, lines.length);
		assertEquals(head.toString(), lines[0]);
		for (int i = 1; i < lines.length; i++) {
			// Every row must have as many comma-separated parts as the header.
			assertEquals(lines[i], one[0].split(",").length, lines[i].split(",").length);
		}
		// After adding a node with no points, the database export must equal the DEMO export, so
		// an empty node contributes no lines.
		new OPFImporter().importData(conn, write("<INSERT OBJECT=\"NODE\">\nEMPTY,\n</INSERT>\n", conn)); // 无点的节点
		assertEquals(node, csv.exportDB(conn, "W3").toString());
	}

	@Test
	public void opfWritesTheNodeBlockThenThePointBlock() throws Exception {
		OPFExporter opf = new OPFExporter();
		String head = "<INSERT OBJECT=\"NODE\">\nDEMO,ED=\"Demo node\"\n</INSERT>\n\n"
				+ "<INSERT OBJECT=\"POINT\" PARENT=\"DEMO\">\n";
		String ai = "AI001,AX,ED=\"Inlet pressure\",EU=\"MPa\",AR=1,BV=0.0,TV=100.0,DB=0.5,DT=0\n";
		// A point export ends at "</INSERT>" with no newline, while the node export below ends
		// with "\n\n\n".
		assertEquals(head + ai + "</INSERT>", opf.exportOPPoint(conn, "W3.DEMO.AI001").toString());

		String node = opf.exportOPNode(conn, "W3.DEMO").toString();
		assertEquals(head + ai + "DI001,DX,ED=\"Pump running\",EU=\"\",AR=1,BV=0.0,TV=100.0,DB=0.0,DT=0\n"
				+ "CNT01,I2,ED=\"Start counter\",EU=\"\",AR=1,BV=0.0,TV=100.0,DB=0.0,DT=0\n"
				+ "TOT01,I4,ED=\"Total count\",EU=\"\",AR=1,BV=0.0,TV=100.0,DB=0.0,DT=0\n"
				+ "FLOW1,R8,ED=\"Flow\",EU=\"m3/h\",AR=1,BV=0.0,TV=500.0,DB=0.0,DT=0\n</INSERT>\n\n\n", node);
		// DEMO is the only node, so the database export equals the node export.
		assertEquals(node, opf.exportDB(conn, "W3").toString());
	}

	@Test
	public void importInsertsWithTheFileSettingsAndDeletes() throws Exception {
		OPStaticInfo ai = point(conn, "AI001");
		assertEquals("AX", ai.getRT());
		assertEquals("Inlet pressure", ai.getED());
		assertEquals("MPa", ai.getEU());
		assertEquals("FLOW1*2", ai.getCalcExpression());
		assertEquals(conn.getNodeByNodeName("W3.DEMO").getID(), ai.getND());
		// Each key's imported value is compared as a number to within 1e-6, such as DB 0.5 and LL
		// -3.
		String[] keys = { "AR", "BV", "TV", "LL", "HL", "ZL", "ZH", "DB" };
		double[] values = { 1, 0, 100, -3, 30, -5, 40, 0.5 };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], values[i], ((Number) ai.getValue(keys[i])).doubleValue(), 1e-6);
		}
		assertEquals("DX", point(conn, "DI001").getRT());
		assertEquals("I2", point(conn, "CNT01").getRT()); // 类型按编号
		OPStaticInfo tot = point(conn, "TOT01"); // 别名 desc, archived
		assertEquals("Total count", tot.getED());
		assertEquals(1, ((Number) tot.getValue("AR")).intValue());
		OPStaticInfo flow = point(conn, "FLOW1"); // 别名 eu, low, high
		assertEquals("R8", flow.getRT());
		assertEquals("m3/h", flow.getEU());
		assertEquals(500, ((Number) flow.getValue("TV")).doubleValue(), 0);
		// REPLACE 改写已有的, 插入没有的
		new OPFImporter().importData(conn, write("<REPLACE OBJECT=\"NODE\">\nDEMO,ED=\"Replaced\"\n</REPLACE>\n"
				+ "<REPLACE OBJECT=\"POINT\" PARENT=\"DEMO\">\nFLOW1,R8,ED=\"Outlet flow\"\nFLOW2,R8,\n</REPLACE>\n", conn));
		assertEquals("Replaced", conn.getNodeByNodeName("W3.DEMO").getValue("ED"));
		assertEquals(flow.getID(), point(conn, "FLOW1").getID());
		assertEquals("Outlet flow", point(conn, "FLOW1").getED());
		assertEquals("R8", point(conn, "FLOW2").getRT());
		// UPDATE 改写已有的, 不插入没有的; 只有名称和类型的行
		new OPFImporter().importData(conn, write("<UPDATE OBJECT=\"NODE\">\nDEMO,ED=\"Updated\"\n</UPDATE>\n"
				+ "<UPDATE OBJECT=\"POINT\" PARENT=\"DEMO\">\nFLOW1,R8,ED=\"Main flow\"\nFLOW3,R8\n</UPDATE>\n", conn));
		assertEquals("Updated", conn.getNodeByNodeName("W3.DEMO").getValue("ED"));
		assertEquals(flow.getID(), point(conn, "FLOW1").getID());
		assertEquals("Main flow", point(conn, "FLOW1").getED());
		assertNull(point(conn, "FLOW3"));
		// A node row with only a name, and no comma, must still import.
		new OPFImporter().importData(conn, write("<INSERT OBJECT=\"NODE\">\nBARE\n</INSERT>\n"
				+ "<INSERT OBJECT=\"POINT\" PARENT=\"BARE\">\nP1,AX\n</INSERT>\n", conn));
		assertEquals("AX", conn.getPointStaticInfo("W3.BARE.P1").getRT());

		// Five points plus FLOW2 make 6; deleting two leaves the 4 counted below.
		new OPFImporter().importData(conn, write("<DELETE OBJECT=\"POINT\" PARENT=\"DEMO\">\nAI001,\nDI001,\n</DELETE>\n", conn));
		assertNull(point(conn, "AI001"));
		assertNull(point(conn, "DI001"));
		assertEquals(4, conn.getAllPointStaticInfosByNodeName("W3.DEMO").length);
		new OPFImporter().importData(conn, write("<DELETE OBJECT=\"NODE\">\nDEMO,\n</DELETE>\n", conn));
		assertNull(conn.getNodeByNodeName("W3.DEMO"));
	}

	@Test
	public void nodeExportedAsOpfImportsIntoAnotherServerUnchanged() throws Exception {
		// The exported text becomes the only input to a fresh, empty server.
		String text = new OPFExporter().exportOPNode(conn, "W3.DEMO").toString();
		RtdbServer other = new RtdbServer(0);
		other.start();
		OPSessionConnects otherConnects = OPConnectsFactory.getSessionConnects("127.0.0.1", other.getPort(), null, null);
		IOPConnect target = otherConnects.getConnect();
		try {
			assertNull(target.getNodeByNodeName("W3.DEMO"));
			new OPFImporter().importData(target, write(text, target));
			assertEquals("Demo node", target.getNodeByNodeName("W3.DEMO").getValue("ED"));
			assertEquals(POINTS.length, target.getAllPointStaticInfosByNodeName("W3.DEMO").length);
			for (String name : POINTS) {
				OPStaticInfo from = point(conn, name);
				OPStaticInfo to = point(target, name);
				assertEquals(name, from.getRT(), to.getRT());
				// Every property in OPFExporter.DefaultPointPropertys must survive the round trip.
				for (String key : OPFExporter.DefaultPointPropertys) {
					assertEquals(name + "." + key, from.getValue(key), to.getValue(key));
				}
			}
		} finally {
			otherConnects.freeConnect(target);
			other.close();
		}
	}

	@Test
	public void badBlockRaisesWithItsLineAfterTheBlocksBeforeRan() throws Exception {
		String[] bad = { "E1,\n</INSERT>", // 无指令
				"<INSERT>\nE1,\n</INSERT>", // 无对象
				"<MERGE OBJECT=\"NODE\">\nE1,\n</MERGE>", // 未知指令
				"<INSERT OBJECT=\"GROUP\">\nE1,\n</INSERT>" }; // 未知对象
		for (int i = 0; i < bad.length; i++) {
			// The good block fills rows 1 to 4, the last being the blank row, so each bad block
			// starts at row 5.
			String good = "<INSERT OBJECT=\"NODE\">\nOK" + i + ",ED=\"before\"\n</INSERT>\n\n";
			try {
				new OPFImporter().importData(conn, write(good + bad[i] + "\n", conn));
				fail(bad[i]);
			} catch (FileFormatException e) {
				// The reported row is the bad block's closing tag: row 7 when the block has an
				// opening tag, row 6 when it starts with the data row.
				int line = bad[i].startsWith("<") ? 7 : 6;
				assertTrue(e.getMessage(), e.getMessage().startsWith("Error row: " + line + " ,"));
			}
			// The earlier good block is applied and the bad block's E1 is never created.
			assertNotNull(bad[i], conn.getNodeByNodeName("W3.OK" + i));
			assertNull(bad[i], conn.getNodeByNodeName("W3.E1"));
		}
	}
}
