/*
 * Stand-in for the OPC DA server, at Utgard's org.openscada.opc.lib.da.Server: the real one talks DCOM
 * to a Windows host, which cannot run here. Compiled with the tests only, it shadows the jar's class.
 * It serves the items of a CSV (item id, type AX/DX/I2/I4/R8, value, quality):
 * stubs/hosts/opc-items.csv, or the file named by the system property opc.items. The file is read
 * again by every new Server, so a test may change the values.
 */
package org.openscada.opc.lib.da;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.dcom.da.OPCSERVERSTATUS;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.common.NotConnectedException;

public class Server {

	final Map<String, JIVariant> values = new HashMap<String, JIVariant>();

	final Map<String, Short> qualities = new HashMap<String, Short>();

	private final ConnectionInformation ci;

	private boolean connected = false;

	public Server(ConnectionInformation ci, ScheduledExecutorService scheduler) {
		this.ci = ci;
		String file = System.getProperty("opc.items", "stubs/hosts/opc-items.csv");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] cells = line.split(",");
				if (cells.length < 4) {
					continue;
				}
				values.put(cells[0], variant(cells[1], cells[2]));
				qualities.put(cells[0], Short.valueOf(cells[3]));
			}
			reader.close();
		} catch (IOException e) {
			throw new IllegalStateException("OPC items: " + file, e);
		}
	}

	private static JIVariant variant(String type, String value) {
		if (type.equals("AX")) {
			return new JIVariant(Float.parseFloat(value));
		} else if (type.equals("DX") || type.equals("I2")) {
			return new JIVariant(Short.parseShort(value));
		} else if (type.equals("I4")) {
			return new JIVariant(Integer.parseInt(value));
		}
		return new JIVariant(Double.parseDouble(value));
	}

	public synchronized void connect() {
		if (isEmpty(ci.getClsid()) && isEmpty(ci.getProgId())) {
			throw new IllegalArgumentException("Neither clsid nor progid is valid!");
		}
		connected = true;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public synchronized void disconnect() {
		connected = false;
	}

	public OPCSERVERSTATUS getServerState() {
		return connected ? new OPCSERVERSTATUS() : null;
	}

	public synchronized Group addGroup(String name) throws NotConnectedException {
		if (!connected) {
			throw new NotConnectedException();
		}
		return new Group(this, name);
	}
}
