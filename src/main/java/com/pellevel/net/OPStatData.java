/*
 * Holds one statistic sample read from a data stream: a time in milliseconds, a status and a
 * value.
 */
package com.pellevel.net;

import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class OPStatData implements Serializable, IOPCloneable {
	private static final long serialVersionUID = 7266775582399022884L;
	protected long time;
	protected short status;
	private double value;

	public void read(final DataInputStream in, final OPDataBaseMetaData meta, final int templateID,
			final boolean isSupportTMFieldMs) throws IOException {
		if (isSupportTMFieldMs) {
			// Servers that support milliseconds send seconds as a double; for example, 12.345
			// becomes 12345 ms.
			time = new Double(in.readDouble() * 1000).longValue();
		} else {
			final int t = in.readInt();
			// Otherwise whole seconds arrive as an int. Multiplying by 1000L makes the product a
			// long, so it cannot overflow int.
			time = t * 1000L;
		}
		// The fields after the time come in this fixed order: a two-byte status, then an
		// eight-byte value.
		status = in.readShort();
		value = in.readDouble();
	}

	/**
	 * @return Returns the time.
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return Returns the status.
	 */
	public short getStatus() {
		return status;
	}

	/**
	 * @return Returns the value.
	 */
	public double getValue() {
		return value;
	}

	@Override
	public OPStatData clone() {
		return new OPStatData();
	}

	public long getKey() {
		return this.getTime();
	}

	@Override
	public String toString() {
		return "OPStatData: time:" + OPNetConst.DATAFORMAT_MS.format(this.getTime()) + ",status:" + status
				+ ",value:" + value;
	}
}
