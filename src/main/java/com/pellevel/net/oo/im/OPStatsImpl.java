/*
 * Holds summary statistics for one period that starts at beginning: a status, sum, max and min
 * with the times they were last reached, average, cavg and variance. read fills every field from
 * one binary record, and the setters allow filling them by hand.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPStats;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

public class OPStatsImpl implements OPStats{
	private Double sum;
	private Double max;
	private Double min;
	private Date lastMaxTime;
	private Date lastMinTime;
	
	private Short status;
	private Date beginning;// 开始时间
		
	private Double avg;
	private Double cavg;
	private Double variance;
	
	/**
	 * Reads 62 bytes in this order: a 4-byte start time in seconds, a 2-byte status, sum, max and
	 * min as doubles, two 4-byte times for the last max and min, then avg, cavg and variance as
	 * doubles. Each time is multiplied by 1000L so the product is a long; in int arithmetic,
	 * 3,000,000 seconds would overflow.
	 */
	public void read(DataInputStream in) throws IOException{
		int t = in.readInt();
		this.beginning = new Date(t * 1000L);
		
		this.status = in.readShort();
		
		this.sum = in.readDouble();
		this.max = in.readDouble();
		this.min = in.readDouble();
		this.lastMaxTime = new Date(in.readInt() * 1000L);
		this.lastMinTime = new Date(in.readInt() * 1000L);
		
		this.avg = in.readDouble();
		this.cavg = in.readDouble();
		this.variance = in.readDouble();
	}
	
	/**
	 * Returns the same start time as getBeginning.
	 */
	public Date getTime() {		
		return this.beginning;
	}

	public Short getStatus() {		
		return this.status;
	}

	public Double getSum() {		
		return this.sum;
	}

	public Double getMax() {		
		return this.max;
	}

	public Double getMin() {
		return this.min;
	}

	public Double getAvg() {
		return this.avg;
	}

	public Double getCavg() {
		return this.cavg;
	}

	public Double getVariance() {
		return this.variance;
	}

	public Date getLastMaxTime() {
		return lastMaxTime;
	}

	public void setLastMaxTime(Date lastMaxTime) {
		this.lastMaxTime = lastMaxTime;
	}

	public Date getLastMinTime() {
		return lastMinTime;
	}

	public void setLastMinTime(Date lastMinTime) {
		this.lastMinTime = lastMinTime;
	}

	public void setSum(Double sum) {
		this.sum = sum;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public void setStatus(Short status) {
		this.status = status;
	}

	public void setBeginning(Date beginning) {
		this.beginning = beginning;
	}

	public void setAvg(Double avg) {
		this.avg = avg;
	}

	public void setCavg(Double cavg) {
		this.cavg = cavg;
	}

	public void setVariance(Double variance) {
		this.variance = variance;
	}

	@Override
	public String toString() {
		return super.toString() +                
                "\t[TM=" + this.beginning + 
                " ,AS=" + this.status + 
                " ,SUM=" + this.sum + 
                " ,AVG=" + this.avg +
                ",CAVG=" + this.cavg + 
                ",VARIANCE=" + this.variance + 
                
                " ,MAX=" + this.max + 
                " ,MAX_TIME=" + this.lastMaxTime + 
                " ,MIN=" + this.min + 
                " ,MIN_TIME=" + this.lastMinTime + "]";
	}

	public Date getBeginning() {		
		return this.beginning;
	}
	
}
