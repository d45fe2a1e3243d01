/*
 * Indexes historical stats by key and by period start, and keeps a sorted list of every beginning
 * seen across all keys. setData must run first, and each call rebuilds both structures from
 * scratch.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPHistoryStats;
import com.pellevel.net.oo.OPStats;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class OPHistoryStatsImpl<KeyType> implements OPHistoryStats<KeyType> {
	Map<KeyType, Map<Date, OPStats>> mapKey2mapDate2OPStats;
	List<Date> beginnings;

	public List<Date> getBeginnings() {
		return beginnings;
	}

	@Override
	public OPStats getStats(KeyType key, Date beginning) {
		// Returns null when the key is unknown or has no stats at that exact beginning.
		Map<Date, OPStats> mapDate2OPStats = this.mapKey2mapDate2OPStats.get(key);
		OPStats result = null;
		if (mapDate2OPStats != null) {
			result = mapDate2OPStats.get(beginning);
		}
		return result;
	}

	public void setData(Map<KeyType, OPStats[]> data) {
		// The TreeSet sorts dates ascending and drops duplicates, so keys holding {Mar, Jan} and
		// {Jan} yield [Jan, Mar].
		TreeSet<Date> beginnings = new TreeSet<Date>();

		this.mapKey2mapDate2OPStats = new HashMap<KeyType, Map<Date, OPStats>>();
		for (KeyType key : data.keySet()) {
			OPStats[] statsArray = data.get(key);

			Map<Date, OPStats> mapDate2OPStats = new HashMap<Date, OPStats>();
			this.mapKey2mapDate2OPStats.put(key, mapDate2OPStats);

			for (OPStats stats : statsArray) {
				Date beginning = stats.getBeginning();
				beginnings.add(beginning);
				// Within one key's array, a later entry with the same beginning overwrites an
				// earlier one.
				mapDate2OPStats.put(beginning, stats);
			}
		}
		this.beginnings = new Vector<Date>(beginnings);
	}
}
