package com.pellevel.net.oo;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 某一个点的一段历史数据
 */
public interface OPHistory<KeyType>
{
	/**
	 * History query types. Unlike the statistic codes, these start at 0 and run consecutively.
	 */
	short HISTORY_SAMPLE = 0;
	short HISTORY_SPAN = 1;
	short HISTORY_PLOT = 2;

	/** 返回历史数据时间轴。 */
	public abstract List<Date> getDates();

	/**
	 * 返回历史数据所有Key。
	 *
	 * @return 历史数据所有Key。
	 */
	public abstract Set<KeyType> getKeys();

	/**
	 * 获得一个历史数据项。
	 *
	 * @param key
	 *            名称或者ID。
	 * @param datetime
	 *            时间。
	 * @return 历史数据项。
	 */
	public abstract OPData getData(KeyType key, Date datetime);

	/**
	 * 把一个历史数据项放入到队列中。
	 *
	 * @param key
	 *            名称或者ID。
	 * @param data
	 *            历史数据项。
	 */
	public abstract void putData(KeyType key, OPData data);

	/*** 获取数据量 */
	public abstract int getDataCount();
}
