/*
 * Exports points to CSV text: a header row of field names taken from a node template, then one row
 * of values per point. exportDB concatenates exportOPNode's output for every node of the database,
 * and exportOPPoint writes a header and a single row. appendHead and appendBody both walk the
 * template's field map in its iteration order, so header and values follow the same field order.
 * Any exception is printed and the method returns null.
 */
package com.pellevel.io;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPNode;
import com.pellevel.net.OPStaticInfo;
import com.pellevel.net.exception.business.NoFieldDefinedException;
import com.pellevel.net.exception.business.NoFieldException;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPObjectUtils;

import java.util.Map;
import java.util.Set;

public class CVSExporter implements IOPExporter {

	public CVSExporter() {

	}

	/**
	 * Node names are built as dbName.PN. If any node export returns null, the whole result is null
	 * and the partial buffer is discarded.
	 */
	public StringBuffer exportDB(IOPConnect connect, String dbName) {
		try {
			OPNode[] dbNodes = connect.getAllNodesByDBName(dbName);
			if (dbNodes == null) {
				return null;
			}
			StringBuffer buffer = new StringBuffer();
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
		}
		return null;
	}

	public StringBuffer exportOPNode(IOPConnect connect, String nodeName) {
		try {
			OPStaticInfo[] infos = connect
					.getAllPointStaticInfosByNodeName(nodeName);
			if (infos == null) {
				return null;
			}
			StringBuffer buffer = new StringBuffer();
			// A node with no points gives an empty buffer with no header. A null lookup result
			// gives null.
			if (infos.length == 0) {
				return buffer;
			}
			OPStaticInfo first = infos[0];
			OPSchemeNodeTemplate firstTemplate = first.getFieldTemp();
			// The header is taken from the first point's template only.
			appendHead(firstTemplate, buffer);
			for (int i = 0; i < infos.length; i++) {
				OPStaticInfo info = infos[i];
				appendBody(info, buffer);
			}
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public StringBuffer exportOPPoint(IOPConnect connect, String pointName) {
		try {
			StringBuffer buffer = new StringBuffer();
			OPStaticInfo info = connect.getPointStaticInfo(pointName);
			OPSchemeNodeTemplate nodeTemplate = info.getFieldTemp();
			appendHead(nodeTemplate, buffer);
			appendBody(info, buffer);
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void appendHead(OPSchemeNodeTemplate nodeTemplate,
			StringBuffer header) {
		Map<String, OPSchemeField> fieldMap = nodeTemplate.getFieldMap();
		Set<String> fieldNames = fieldMap.keySet();
		for (String key : fieldNames) {
			OPSchemeField field = fieldMap.get(key);
			header.append(field.getName() + ",");
		}
		// Removes the comma left after the last column.
		header.deleteCharAt(header.length() - 1);
		header.append("\n");
	}

	private void appendBody(OPStaticInfo info, StringBuffer body)
			throws NoFieldException, NoFieldDefinedException {
		OPSchemeNodeTemplate nodeTemplate = info.getFieldTemp();
		Map<String, OPSchemeField> fieldMap = nodeTemplate.getFieldMap();
		Set<String> fieldNames = fieldMap.keySet();
		for (String key : fieldNames) {
			OPSchemeField field = fieldMap.get(key);
			Object value = info.getValue(field.getName());
			// Strings are quoted with inner quotes doubled, so He said "hi" becomes "He said
			// ""hi""". Byte arrays become hex text. Other values go through string concatenation,
			// so null prints as null.
			if (value instanceof String) {
				value = "\"" + ((String) value).replace("\"", "\"\"") + "\"";
			} else if (value instanceof byte[]) {
				value = new String(OPObjectUtils.octet2hex((byte[]) value, 0, ((byte[]) value).length));
			}
			body.append(value + ",");
		}
		body.deleteCharAt(body.length() - 1);
		body.append("\n");
	}
}
