/*
 * Holds one dynamic-value record, read from a stream as a fixed-length block sized by the template
 * that the metadata gives for the templateID; field values are then decoded from those bytes. The
 * AS status word is interpreted bit by bit for timeout and quality. The TM field is converted
 * between callers' values and the unit the template stores.
 */
package com.pellevel.net.common;

import com.pellevel.net.exception.business.NoFieldException;
import com.pellevel.net.exception.io.NetIORuleException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.utils.OPObjectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DynamicData extends Block {
	private static final long serialVersionUID = 2522581649134930688L;

	protected static final String AV = "AV";

	public static final String TM = "TM";

	protected static final String AS = "AS";

	public static final int QUALITY_GOOD = 0;

	public static final int QUALITY_NORMAL = 1;

	public static final int QUALITY_WEAK = 2;

	public static final int QUALITY_BAD = 3;

	private static final int unsignedAsMask = 65535;

	@Override
	public Object getValue(String fieldName) {
		OPSchemeField field = fieldTemp.get(fieldName);
		if (field == null) {
			OPLogger.error(new NoFieldException("", fieldName));
			return null;
		}
		return OPObjectUtils.getValue(field, bytes, charsetName);
	}

	public void read(DataInputStream in, OPDataBaseMetaData metaData,
			int templateID, boolean isMs) throws IOException {
		this.templateID = templateID;
		charsetName = metaData.getEncoding();
		fieldTemp = metaData.getDynamic(new Integer(templateID));
		// An unknown templateID aborts with NetIORuleException before any bytes are consumed.
		if (fieldTemp == null) {
			throw new NetIORuleException("templateID:" + templateID
					+ ", is wrong.");
		}
		int length = fieldTemp.getTotalLength();
		bytes = new byte[length];
		// Exactly getTotalLength bytes are read, which leaves the stream at the start of the next
		// record.
		in.readFully(bytes, 0, length);
	}

	public void write(DataOutputStream out) throws IOException {
		out.write(bytes);
	}

	public double getAV() {
		return ((Number) getValue(AV)).doubleValue();
	}

	public Number getValue() {
		return (Number) getValue(AV);
	}

	public Object getValueObject() {
		return getValue(AV);
	}

	public boolean isOn(int num) {
		short status = ((Number) getValue(AS)).shortValue();
		// Tests one bit of AS; for example, AS 0x8000 makes isOn(15), the timeout bit, true.
		return (status >> num & 1) == 1;
	}

	public boolean isTimeOut() {
		return isOn(15);
	}

	/**
	 * bits 9 and 8 of AS give the quality: 00 good, 01 normal, 10 weak,
	 * 11 bad
	 */
	public int getQuality() {
		// For example, AS 0x0200 has bit 9 set and bit 8 clear, so the result is QUALITY_WEAK.
		boolean i8 = isOn(8);
		boolean i9 = isOn(9);

		if (i9) {
			if (i8) {
				return QUALITY_BAD;
			} else {
				return QUALITY_WEAK;
			}
		} else {
			if (i8) {
				return QUALITY_NORMAL;
			} else {
				return QUALITY_GOOD;
			}
		}
	}

	public short getAS() {
		short status = ((Number) getValue(AS)).shortValue();
		return status;
	}

	/**
	 * Masking undoes sign extension, so an AS of -1 gives 65535.
	 */
	public int getUnsignedAS() {
		short status = ((Number) getValue(AS)).shortValue();
		return status & unsignedAsMask;
	}

	public long getTime() {
		// With millisecond support the decoded TM value is returned as is; otherwise it is scaled
		// by 1000, so 10 becomes 10000.
		if (fieldTemp.isSupportTMFieldMs())
			return ((Number) getValue(TM)).longValue();
		else
			return ((Number) getValue(TM)).longValue() * 1000;
	}

	public void putValue(String fieldName, Object value) {
		if (TM.endsWith(fieldName)) {
			if (fieldTemp.isSupportTMFieldMs()) {
				// For millisecond templates a Long is treated as milliseconds and divided by
				// 1000.0, so 1500L becomes 1.5; any other value is stored as a double unchanged.
				if (value instanceof Double)
					super.putValue(fieldName, Double.valueOf(value.toString()));
				else if (value instanceof Long)
					super.putValue(fieldName,
							Double.valueOf(value.toString()) / 1000.0);
				else
					super.putValue(fieldName, Double.valueOf(value.toString()));
			} else {
				// Without millisecond support the value is divided by 1000 as a long, so 1500
				// becomes 1.
				long t = Long.valueOf(value.toString()) / 1000;
				super.putValue(fieldName, new Long(t));
			}
		} else
			super.putValue(fieldName, value);
	}

	public String toString() {
		return "DynamicData: time:" + getTime() + ",AV:" + getAV() + ",AS:"
				+ getAS();
	}
}
