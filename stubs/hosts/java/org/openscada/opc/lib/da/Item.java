/*
 * Stand-in for Utgard's org.openscada.opc.lib.da.Item over the OPC DA stand-in Server (see Server).
 * Compiled with the tests only, it shadows the jar's class.
 */
package org.openscada.opc.lib.da;

/**
 * Holds only the id; Utgard's Item also reads and writes.
 */
public class Item {

	private final String id;

	Item(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
