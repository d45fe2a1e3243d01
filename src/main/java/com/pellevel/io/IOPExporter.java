/*
 * Contract for exporting a whole database, one node or one point into a StringBuffer.
 */
package com.pellevel.io;

import com.pellevel.net.IOPConnect;

public interface IOPExporter {
	public StringBuffer exportDB(IOPConnect connect, String dbName);

	public StringBuffer exportOPNode(IOPConnect connect, String nodeName);

	public StringBuffer exportOPPoint(IOPConnect connect, String pointName);
}
