/*
 * Stand-in for Utgard's org.openscada.opc.lib.da.Group over the OPC DA stand-in Server (see Server).
 * Compiled with the tests only, it shadows the jar's class.
 */
package org.openscada.opc.lib.da;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.jinterop.dcom.common.JIException;

public class Group {

	private static final int OPC_E_UNKNOWNITEMID = 0xC0040007;

	private static final int RPC_E_DISCONNECTED = 0x80010108;

	/** The next this many reads fail, as when the network to the OPC host drops for a moment. */
	public static volatile int failingReads = 0;

	private final Server server;

	private final String name;

	private final Map<String, Item> items = new HashMap<String, Item>();

	Group(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public Server getServer() {
		return server;
	}

	/**
	 * setActive does nothing in this stub, whereas Utgard's Group sets the group's active state on
	 * the OPC server.
	 */
	public void setActive(boolean state) {
	}

	public Item addItem(String item) throws JIException, AddFailedException {
		return addItems(item).get(item);
	}

	public synchronized Map<String, Item> addItems(String... ids) throws JIException, AddFailedException {
		Map<String, Integer> errors = new HashMap<String, Integer>();
		Map<String, Item> result = new HashMap<String, Item>();
		for (String id : ids) {
			if (!server.values.containsKey(id)) {
				errors.put(id, OPC_E_UNKNOWNITEMID);
				continue;
			}
			Item item = items.get(id);
			if (item == null) {
				item = new Item(id);
				items.put(id, item);
			}
			result.put(id, item);
		}
		if (!errors.isEmpty()) {
			throw new AddFailedException(errors, result);
		}
		return result;
	}

	public synchronized Map<Item, ItemState> read(boolean device, Item... items) throws JIException {
		if (failingReads > 0) {
			failingReads--;
			throw new JIException(RPC_E_DISCONNECTED);
		}
		// a group of a disconnected server reads nothing, as over DCOM
		if (server.getServerState() == null) {
			throw new JIException(RPC_E_DISCONNECTED);
		}
		Map<Item, ItemState> result = new HashMap<Item, ItemState>();
		for (Item item : items) {
			String id = item.getId();
			result.put(item, new ItemState(0, server.values.get(id), Calendar.getInstance(), server.qualities.get(id)));
		}
		return result;
	}

	@Override
	public String toString() {
		return "[Group: " + name + "]";
	}
}
