/*
 * Holds one summary-statistics record decoded from a DataInputStream by read, which fills every
 * field in one fixed wire order; the getters only return what read stored. Times arrive either as
 * double seconds or as int seconds and are kept as epoch milliseconds.
 */
package com.pellevel.net;

import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.DataInputStream;
import java.io.IOException;

public class OPSumStatData extends OPStatData {
	private static final long serialVersionUID=-1068255733569743489L;
	
	private double sum;
	private double max;// 最大值
	private double min;// 最小值
	private long maxTime;// 最大值时间
	private long minTime;// 最小值时间
	private double avg;// 平均值
	private double cavg;
	private double variance;

	/**
	 * Fields must be read in exactly this order: time, status, sum, max, min, maxTime, minTime,
	 * avg, cavg, variance. Otherwise every later value is shifted. With isMs a double of seconds
	 * is scaled, so 1.5 becomes 1500 ms.
	 */
	@Override
	public void read(DataInputStream in, OPDataBaseMetaData metaData, int templateID, boolean isMs) throws IOException {
		if (isMs)
			this.time = new Double(in.readDouble() * 1000).longValue();
		else {
			int t = in.readInt();
			// Multiplying by the long 1000l widens before the product, so 3000000 seconds becomes
			// 3000000000 without int overflow.
			this.time = t * 1000l;
		}

		this.status = in.readShort();
		this.sum = in.readDouble();
		this.max = in.readDouble();
		this.min = in.readDouble();
		if (isMs) {
			this.maxTime = Double.valueOf(in.readDouble() * 1000).longValue();
			this.minTime = Double.valueOf(in.readDouble() * 1000).longValue();
		} else {
			// maxTime and minTime follow the same seconds-to-milliseconds rule as time, so both
			// depend on the same isMs flag.
			this.maxTime = in.readInt() * 1000l;
			this.minTime = in.readInt() * 1000l;
		}
		this.avg = in.readDouble();
		this.cavg = in.readDouble();
		this.variance = in.readDouble();
	}

	@Override
	public long getTime(){
		return this.time;
	}
	
	@Override
	public short getStatus(){
		return this.status;
	}
	
	public double getSum() {
		return sum;
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public long getMinTime() {
		return minTime;
	}

	public double getAvg() {
		return avg;
	}

	public double getCavg() {
		return cavg;
	}

	public double getVariance() {
		return variance;
	}

	@Override
	public OPSumStatData clone() {
		return  new OPSumStatData();
	}
	
	@Override
	public String toString() {
		return "OPSumStatData time:" + OPNetConst.DATAFORMAT_MS.format(this.getTime())+",status:"+status+ "[sum=" + sum + ", max=" + max + ", min=" + min + ", maxTime=" + maxTime
				+ ", minTime=" + minTime + ", avg=" + avg + ", cavg=" + cavg + ", variance=" + variance + "]";
	}	
}
