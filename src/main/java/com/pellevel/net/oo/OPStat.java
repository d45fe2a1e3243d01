/*
 * One statistic of a point's field over a period, with its time and status. The STAT_* codes share
 * their values with OPHistoryStat.
 */
package com.pellevel.net.oo;

import java.util.Date;

/**
 * 一段时间某一个点的某一个字段的统计数据。
 */
public interface OPStat
{
    short STAT_CAVG = 12;
    short STAT_AVG = 11;
    short STAT_MIN = 10;
    short STAT_MAX = 9;
    short STAT_SUM = 8;
    
    String FIELD_AS = "AS";
    String FIELD_TM = "TM";
    String FIELD_AV = "AV";
	
	/** 统计的时间。*/
	public abstract Date getTime();
	/** 实时点的状态字。*/
	public abstract OPStatus getStatus();
    /*** 统计值 */
    public abstract Double getValue();
}
