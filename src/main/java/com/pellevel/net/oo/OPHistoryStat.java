package com.pellevel.net.oo;

import java.util.Date;
import java.util.List;

/**
 * 某一个点的一个字段的一段历史统计数据。
 */
public interface OPHistoryStat<KeyType> {
	/**
	 * Same numbers as OPStat: AVG_TIME is STAT_AVG 11 and AVG_ARITHMETICAL is STAT_CAVG 12.
	 */
	short STAT_MIN = 10;
	short STAT_MAX = 9;
	short STAT_SUM = 8;
	short STAT_AVG_ARITHMETICAL = 12;
	short STAT_AVG_TIME = 11;

	/**
	 * @return 历史数据开始时间。
	 */
	public abstract List<Date> getBeginnings();

	/**
	 * 获得一个统计数据。
	 * 
	 * @param key
	 *            名称或者ID。
	 * @param beginning
	 *            开始时间。
	 * @return 统计数据。
	 */
	public abstract OPStat getStat(KeyType key, Date beginning);
}
