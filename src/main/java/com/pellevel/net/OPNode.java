/*
 * Wraps one group-node record, laid out by the node template with ID 16, and converts between that
 * form and OPStaticInfo. Both types carry a charset, a template and a byte buffer, so each
 * translate method rebuilds one type around the other's buffer. The array forms keep indexes
 * aligned and leave a null slot wherever the input held null. Fields are read and written by name
 * through the Block base, such as ND for the parent and PN for the name.
 */
package com.pellevel.net;

import com.pellevel.net.common.Block;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.util.Iterator;
import java.util.Set;

/**
 * 分组点
 */
public class OPNode extends Block {
	private static final long serialVersionUID = -4516530666267764137L;

	/**
	 * 组点模板id
	 */
	public static final int NODE_TEMPLATE_ID = 16;

	/**
	 * Builds a new node: a zero-filled buffer sized to the template's total length, then writes
	 * the parent ID and the upper-cased name into it.
	 */
	OPNode(final OPDataBaseMetaData metaData, final int parentID,
			final String name) {
		final OPSchemeNodeTemplate fieldTemp = metaData
				.getStatic(new Integer(NODE_TEMPLATE_ID));
		init(metaData.getEncoding(), fieldTemp, new byte[fieldTemp
				.getTotalLength()]);
		this.putValue("ND", parentID);
		this.putValue("PN", name.toUpperCase());
	}

	/**
	 * Parses an existing record whose bytes must follow the layout of the node template held by
	 * the metadata.
	 */
	OPNode(final OPDataBaseMetaData metaData, final byte[] bytes) {
		this(metaData.getEncoding(), metaData.getStatic(new Integer(
				NODE_TEMPLATE_ID)), bytes);
	}

	OPNode(final String charset, final OPSchemeNodeTemplate temp,
			final byte[] bytes) {
		init(charset, temp, bytes);
	}

	/**
	 * Sets the fields the Block base relies on; the template ID is 16 whatever charset or template
	 * is passed in.
	 */
	private void init(final String charset, final OPSchemeNodeTemplate temp,
			final byte[] bytes) {
		templateID = NODE_TEMPLATE_ID;
		charsetName = charset;
		fieldTemp = temp;
		this.bytes = bytes;
	}

	/**
	 * @return Returns the iD.
	 */
	public int getID() {
		return ((Integer) getFieldValue("ID")).intValue();
	}

	/**
	 * @return Returns the pn.
	 */
	public String getName() {
		return ((String) getFieldValue("PN"));
	}

	/**
	 * Lists every field named in the template, in the key-set order of its field map, each
	 * followed by a comma.
	 */
	public String toString() {
		final Set<String> set = getFieldTemp().getFieldMap().keySet();
		final StringBuffer buffer = new StringBuffer("OPDBNode:");
		final Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			final String key = it.next();
			final Object value = getValue(key);
			buffer.append(key + ":" + value + ", ");
		}
		return buffer.toString();
	}

	public final static OPNode translate(final OPStaticInfo info) {
		return new OPNode(info.getCharsetName(), info.getFieldTemp(), info
				.getBytes());
	}

	public final static OPNode[] translate(final OPStaticInfo[] infos) {
		final OPNode[] rets = new OPNode[infos.length];
		for (int i = 0; i < infos.length; i++) {
			final OPStaticInfo info = infos[i];
			if (info == null) continue;
			rets[i] = new OPNode(info.getCharsetName(), info.getFieldTemp(),
					info.getBytes());
		}
		return rets;
	}

	/**
	 * The OPStaticInfo constructor writes ND and PN back into the buffer, so the name is
	 * upper-cased there even if it was stored in another case.
	 */
	public final static OPStaticInfo translate(final OPNode node) {
		final int nd = ((Integer) node.getValue("ND")).intValue();
		final String name = (String) node.getValue("PN");
		return new OPStaticInfo(OPNode.NODE_TEMPLATE_ID, nd, name, node
				.getFieldTemp(), node.getCharsetName(), node.getBytes());
	}

	public final static OPStaticInfo[] translate(final OPNode[] nodes) {
		final OPStaticInfo[] rets = new OPStaticInfo[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			final OPNode node = nodes[i];
			if (node == null) continue;
			final int nd = ((Integer) node.getValue("ND")).intValue();
			final String name = (String) node.getValue("PN");
			rets[i] = new OPStaticInfo(OPNode.NODE_TEMPLATE_ID, nd, name, node
					.getFieldTemp(), node.getCharsetName(), node.getBytes());
		}
		return rets;
	}

}
