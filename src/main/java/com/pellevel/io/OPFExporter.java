/*
 * Writes nodes and points in the OPF text format that OPFImporter reads. A node becomes an INSERT
 * NODE block with its name and description. Its points follow in an INSERT POINT block that names
 * the node as parent and holds one line per point. exportDB concatenates exportOPNode for each
 * node of a database. exportOPPoint writes the point's parent node block, then a block holding
 * only that point. Failures are printed and returned as null.
 */
package com.pellevel.io;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPNode;
import com.pellevel.net.OPStaticInfo;
import com.pellevel.net.common.IBlock;
import com.pellevel.net.exception.business.NoFieldDefinedException;
import com.pellevel.net.exception.business.NoFieldException;

public class OPFExporter implements IOPExporter {
	/**
	 * Property codes written after each point's name and type. Only those whose value is a Number
	 * or a String are emitted.
	 */
	public static final String[] DefaultPointPropertys = { "ED", "EU", "AR",
			"BV", "TV", "DB", "DT" };

	public OPFExporter() {
	}

	public StringBuffer exportDB(IOPConnect connect, String dbName) {
		try {
			StringBuffer buffer = new StringBuffer();
			OPNode[] dbNodes = connect.getAllNodesByDBName(dbName);
			if (dbNodes == null) {
				return null;
			}
			for (int i = 0; i < dbNodes.length; i++) {
				StringBuffer node = exportOPNode(connect, dbName + "."
						+ dbNodes[i].getValue("PN"));
				if (node == null) {
					return null;
				}
				buffer.append(node);
			}
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public StringBuffer exportOPPoint(IOPConnect connect, String pointName) {
		try {
			StringBuffer buffer = new StringBuffer();
			OPStaticInfo info = connect.getPointStaticInfo(pointName);
			if (info == null) {
				return null;
			}
			int nd = info.getND();
			// The parent is looked up by the node id stored in the point, not by name.
			OPStaticInfo parentInfo = connect.getPointStaticInfo(nd);
			opNode(buffer, parentInfo);
			buffer.append("<INSERT OBJECT=\"POINT\" PARENT=\""
					+ parentInfo.getValue("PN") + "\">\n");

			opPoint(buffer, info, DefaultPointPropertys);

			buffer.append("</INSERT>");

			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public StringBuffer exportOPNode(IOPConnect connect, String nodeName) {
		try {
			StringBuffer buffer = new StringBuffer();
			OPNode node = connect.getNodeByNodeName(nodeName);
			if (node == null) {
				return null;
			}
			opNode(buffer, node);
			OPStaticInfo[] infos = connect
					.getAllPointStaticInfosByNodeName(nodeName);

			// A node with no points gets no point block at all.
			if (infos != null && infos.length > 0) {
				buffer.append("<INSERT OBJECT=\"POINT\" PARENT=\""
						+ node.getValue("PN") + "\">\n");
				for (int i = 0; i < infos.length; i++) {
					opPoint(buffer, infos[i], DefaultPointPropertys);
				}

				buffer.append("</INSERT>\n\n\n");
			}
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void opPoint(StringBuffer buffer, OPStaticInfo child,
			String[] ps) throws NoFieldException, NoFieldDefinedException {
		// Produces a line such as p1,0,ED="desc",AR=1: the name, the type, then the default
		// properties. String values are wrapped in quotes exactly as they are.
		buffer.append(child.getPN());
		buffer.append("," + child.getRT());
		opPointProperty(buffer, child, ps);
		buffer.append("\n");
	}

	private static void opPointProperty(StringBuffer buffer, OPStaticInfo child,
			String[] ps) throws NoFieldException, NoFieldDefinedException {
		for (int i = 0; i < ps.length; i++) {
			String p = ps[i];
			Object value = child.getValue(p);
			if (value instanceof Number) {
				buffer.append("," + p + "=" + child.getValue(p) + "");
			} else if (value instanceof String) {
				buffer.append("," + p + "=\"" + child.getValue(p) + "\"");
			}
		}
	}

	private static void opNode(StringBuffer buffer, IBlock info)
			throws NoFieldException, NoFieldDefinedException {
		buffer.append("<INSERT OBJECT=\"NODE\">\n");
		buffer.append(info.getValue("PN"));
		buffer.append(",ED=\"" + info.getValue("ED") + "\"");
		buffer.append("\n</INSERT>\n\n");
	}

}
