/*
 * All statistics of one point field over a period: sum, maximum, minimum, two averages and
 * variance, plus start time and status. FIELD_MAX_LTM and FIELD_MIN_LTM have no getter here.
 */
package com.pellevel.net.oo;

import java.util.Date;

/**
 * 一段时间某一个点的某一个字段的统计数据。
 */
public interface OPStats
{
	String FIELD_TM = "TM";
	String FIELD_AVG = "AVG";
	String FIELD_CAVG = "CAVG";
	String FIELD_MAX_LTM = "MAX_LTM";
    String FIELD_MIN_LTM = "MIN_LTM";
    String FIELD_MAX = "MAX";
    String FIELD_MIN = "MIN";
    String FIELD_AS = "AS";
    String FIELD_SUM = "SUM";
    String FIELD_VARIANCE = "VARIANCE";
	
	/** 统计的开始时间。*/
	public abstract Date getBeginning();
	/** 实时点的状态字。*/
	public abstract Short getStatus();

	/** 求和。*/
	public abstract Double getSum();
	/** 最大值。*/
	public abstract Double getMax();
	/** 最小值。*/
	public abstract Double getMin();
	/** 平均值。*/
	public abstract Double getAvg();
	/** 中间值。*/
	public abstract Double getCavg();
	/** 方差。*/
	public abstract Double getVariance();
}
