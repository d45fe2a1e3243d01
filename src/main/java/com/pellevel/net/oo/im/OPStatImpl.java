/*
 * Holds one time-stamped status and value sample, read from a binary stream, with the status
 * exposed as an OPStatusImpl.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPStat;
import com.pellevel.net.oo.OPStatus;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public class OPStatImpl implements OPStat{
	protected Date time;
	
	protected short status;
	protected double value;
	
	/**
	 * Reads 14 bytes: a 4-byte time in seconds, a 2-byte status and an 8-byte double. Holding the
	 * seconds in a long makes t * 1000 long arithmetic, so 3,000,000 seconds become 3,000,000,000
	 * ms without int overflow.
	 */
	public void read(DataInputStream in) throws IOException{
		long t = in.readInt();
		
		this.time = new Date(t * 1000);		
		
		this.status = in.readShort();
		this.value = in.readDouble();
	}
	
	@Override
	public String toString() {
		return super.toString() + "\t[TM=" + this.time + ",AS=" + this.status + ",AV=" + this.value + "]";
	}

	public Date getTime() {
		return this.time;
	}

	/**
	 * Returns a new OPStatusImpl on each call, so setting bits on it leaves this sample's status
	 * unchanged.
	 */
	public OPStatus getStatus() {
		OPStatusImpl result = new OPStatusImpl();
		result.setValue(this.status);
		return result;
	}

	public Double getValue() {
		return this.value;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
