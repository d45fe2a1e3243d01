/*
 * Keeps one record as a raw byte array whose layout is described by a schema template. Values are
 * read and written by looking up the named field in fieldTemp and letting OPObjectUtils convert
 * between bytes and objects using charsetName. Subclasses must set bytes, fieldTemp and templateID
 * before any accessor is used.
 */
package com.pellevel.net.common;

import com.pellevel.net.exception.business.NoFieldException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPObjectUtils;
import com.pellevel.net.utils.OPProtocolUtils;

public abstract class Block implements IBlock {
	private static final long serialVersionUID = -2903254786760892127L;

	protected int templateID;

	protected byte[] bytes;

	protected OPSchemeNodeTemplate fieldTemp;

	/**
	 * Default charset, used until a subclass replaces it, for example with the database encoding.
	 */
	protected String charsetName = "GB2312";

	protected static final String PN = "PN";

	protected static final String ID = "ID";

	protected static final String ND = "ND";

	protected Object getFieldValue(String fieldName) {
		return getValue(fieldName);
	}

	@Override
	public Object getValue(String fieldName) {
		OPSchemeField field = fieldTemp.get(fieldName);
		// An unknown field is logged with the record's PN value for context and yields null
		// instead of an exception.
		if (field == null) {
			OPLogger.error(new NoFieldException(
					(String) getFieldValue(PN), fieldName));
			return null;
		}
		return OPObjectUtils.getValue(field, bytes, charsetName);
	}

	@Override
	public Object getRangeValue(String fieldName) {
		OPSchemeField field = fieldTemp.get(fieldName);
		if (field == null) {
			OPLogger.error(new NoFieldException(
					(String) getFieldValue(PN), fieldName));
			return null;
		}
		return OPObjectUtils.getRangeValue(field, bytes, charsetName);
	}

	@Override
	public void putValue(String fieldName, Object value) {
		OPSchemeField field = fieldTemp.get(fieldName);
		if (field == null) {
			OPLogger.error(new NoFieldException(
					(String) getFieldValue(PN), fieldName));
			// putValue on an unknown field is logged and ignored, leaving bytes unchanged.
			return;
		}
		OPObjectUtils.putValue(field, bytes, value, charsetName);
	}

	@Override
	public OPSchemeNodeTemplate getFieldTemp() {
		return fieldTemp;
	}

	@Override
	public byte[] getBytes() {
		// Returns the live array, so changes made later through putValue are visible to anyone
		// holding it.
		return bytes;
	}

	@Override
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public int getTemplateID() {
		return templateID;
	}

	public String getTypeString() {
		return OPProtocolUtils.getTypeNameFromTemplateID(templateID);
	}

	public String getCharsetName() {
		return charsetName;
	}
}
