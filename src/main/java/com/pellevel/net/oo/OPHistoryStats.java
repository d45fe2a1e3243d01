package com.pellevel.net.oo;

import java.util.Date;
import java.util.List;

/**
 * 历史统计信息。
 */
public interface OPHistoryStats<KeyType>
{
	/**
	 * @return 历史数据开始时间。
	 */
	public abstract List<Date> getBeginnings();

	/**
	 * 得到统计数据。
	 * 
	 * @param key
	 *            名称或者ID。
	 * @param beginning
	 *            开始时间。
	 * @return 统计数据。
	 */
	public abstract OPStats getStats(KeyType key, Date beginning);
}
