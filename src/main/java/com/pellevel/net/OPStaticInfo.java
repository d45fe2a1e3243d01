/*
 * Holds one point's static record as a byte buffer laid out by a template chosen from its type. It
 * also holds an optional text field, read when the template has an EX field. An instance is filled
 * in one of three ways: from template defaults plus parent, name and type; from an existing buffer
 * with the parent and name written in; or from a stream. wirte sends the template ID, the buffer
 * and, when hasEx is set, the text, which getCalcExpression and setCalcExpression expose.
 */
package com.pellevel.net;

import com.pellevel.net.common.Block;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPProtocolUtils;
import com.pellevel.net.utils.ReaderUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OPStaticInfo extends Block {

	private static final long serialVersionUID = -4036196350627948643L;

	private static final String RT = "RT";

	private static final String SG = "SG";

	private static final String ED = "ED";
	private static final String EU = "EU";

	public static final String EX = "EX";

	/**
	 * Set only by initDefault and read. The buffer constructor leaves it false, so wirte then
	 * leaves out the text field.
	 */
	private boolean hasEx;

	/**
	 * Starts empty, so a record with an EX field whose text was never set writes an empty string.
	 */
	private String varchar = "";

	OPStaticInfo() {

	}

	OPStaticInfo(final OPDataBaseMetaData metaData, final int parentID, final String name, final String type) {
		templateID = OPProtocolUtils.getTemplateIDFromTypeName(type);
		initDefault(metaData, parentID, name, type);
	}

	OPStaticInfo(final OPDataBaseMetaData metaData, final int parentID, final String name, final int type) {
		this.templateID = OPProtocolUtils.getTemplateIDFromType(type);
		initDefault(metaData, parentID, name, type);
	}

	/**
	 * 读字节数组初始化
	 */
	OPStaticInfo(final int templateID, final int parentID, final String name, final OPSchemeNodeTemplate temp,
			final String charset, final byte[] b) {// static info
		this.templateID = templateID;
		this.charsetName = charset;
		this.fieldTemp = temp;
		this.bytes = b;
		putValue("ND", parentID);
		// The name is stored upper-cased; for example, pump1 becomes PUMP1.
		putValue("PN", name.toUpperCase());
	}

	/**
	 * 默认数据初始化的方式
	 */
	private void initDefault(final OPDataBaseMetaData metaData, final int parentID, final String name, final Object type) {
		this.charsetName = metaData.getEncoding();
		this.fieldTemp = metaData.getStatic(new Integer(templateID));
		final int staticLength = fieldTemp.getTotalLength();
		// Template defaults are applied first and parent, name and type after them, so those three
		// override any default for the same fields.
		bytes = new byte[staticLength];
		hasEx = metaData.hasExField(new Integer(templateID));

		final Map<String, String> defaultValueMap = this.fieldTemp.getDefaultValueMap();

		for (final String key : defaultValueMap.keySet()) {
			final String value = defaultValueMap.get(key);
			putValue(key, value);

		}

		putValue("ND", parentID);
		putValue("PN", name.toUpperCase());
		putValue("RT", type);

	}

	/**
	 * @return Returns the pn.
	 */
	public String getPN() {
		return (String) getFieldValue("PN");
	}

	/**
	 * @return Returns the rt.
	 */
	public String getRT() {
		// The raw RT value is turned into its string form and mapped to a type name.
		return OPProtocolUtils.getTypeNameFromID(getFieldValue("RT") + "");
	}

	/**
	 * @return Returns the iD.
	 */
	public int getID() {
		return ((Integer) getFieldValue("ID")).intValue();
	}

	/**
	 * @return Returns the ed.
	 */
	public String getED() {
		return (String) getFieldValue("ED");
	}

	/**
	 * 单位
	 *
	 * @return Returns the eu.
	 */
	public String getEU() {
		return (String) getFieldValue("EU");
	}

	/**
	 * @return Returns the nD.
	 */
	public int getND() {
		return ((Integer) getFieldValue("ND")).intValue();
	}

	/**
	 * @param group group
	 * @return boolean
	 */
	public boolean getSecurityGroup(final int group) {
		if (group < 0) {
			return false;
		}
		final Object sg = getFieldValue("SG");
		if (sg != null) {
			final byte[] b = (byte[]) sg;
			// Security groups form a bitmask with one bit per group, so group 10 maps to byte 1,
			// bit 2, tested with mask 4. The shift binds before the &, and the mask is positive,
			// so bit 7 still gives a positive result even though bytes are signed. A group past
			// the end of the array throws ArrayIndexOutOfBoundsException.
			final int off = group / 8;
			final int bit = group % 8;
			final int onoff = b[off] & 1 << bit;
			return onoff > 0;
		}
		return false;
	}

	public void read(final DataInputStream in, final OPDataBaseMetaData metaData, final int id) throws IOException {
		this.templateID = id;
		this.charsetName = metaData.getEncoding();
		this.fieldTemp = metaData.getStatic(new Integer(templateID));
		final int staticLength = fieldTemp.getTotalLength();
		bytes = new byte[staticLength];
		// readFully blocks until the whole template length has arrived and throws EOFException if
		// the stream ends first.
		in.readFully(bytes, 0, staticLength);
		hasEx = metaData.hasExField(new Integer(templateID));
		if (hasEx) {
			varchar = ReaderUtils.readUTF(in, charsetName);
		}
	}

	/**
	 * Writes the template ID as a single leading byte, which read does not consume; read takes the
	 * ID as its argument.
	 */
	public void wirte(final DataOutputStream out, final OPDataBaseMetaData metaData) throws IOException {
		out.writeByte(templateID);
		out.write(bytes);
		if (hasEx) {
			OPProtocolUtils.writeCString(out, varchar, charsetName);
		}
	}

	public String getCalcExpression() {
		return varchar;
	}

	public void setCalcExpression(final String calcExpression) {
		this.varchar = calcExpression;
	}

	public byte[] getPntInfo() {
		return bytes;
	}

	public String toString() {
		final Set<String> set = fieldTemp.getFieldMap().keySet();
		final StringBuffer buffer = new StringBuffer("OPStaticInfo:");
		final Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			final String key = it.next();
			final Object value = getValue(key);
			buffer.append(key + ":" + value + ", ");
		}
		if (hasEx) {
			buffer.append("EX:" + varchar);
		}
		return buffer.toString();
	}

}
