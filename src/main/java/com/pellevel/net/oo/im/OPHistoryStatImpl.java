/*
 * Holds statistics records as key to period start to record, plus a sorted list of every period
 * start. setData replaces both from arrays keyed by the caller's keys, and getStat looks a record
 * up by key and start. The map stays null until setData runs, so getStat must not be called before
 * it.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPHistoryStat;
import com.pellevel.net.oo.OPStat;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class OPHistoryStatImpl<KeyType> implements OPHistoryStat<KeyType> 
{
	List<Date> beginnings;
	Map<KeyType,Map<Date,OPStat>> mapKey2mapDate2OPStat;
	
	@Override
	public List<Date> getBeginnings() {
		return this.beginnings;
	}

	@Override
	public OPStat getStat(Object key, Date beginning) 
	{
		// The key is typed Object, so a key of any type simply finds no map and gives null.
		Map<Date, OPStat> mapDate2OPStat = mapKey2mapDate2OPStat.get(key);
		OPStat result = null;
		if(mapDate2OPStat != null)
		{
			result = mapDate2OPStat.get(beginning);
		}
		return result;
	}

	public void setData(Map<KeyType, OPStat[]> data) 
	{
		this.mapKey2mapDate2OPStat = new HashMap<KeyType,Map<Date,OPStat>>();
		TreeSet<Date> beginnings = new TreeSet<Date>();
		
		for(KeyType key : data.keySet())
		{
			OPStat[] stats = data.get(key);
			// Unlike the history class, a null array leaves the key out of the map entirely.
			if(stats == null)
				continue;
			Map<Date, OPStat> mapDate2OPStat = new HashMap<Date, OPStat>();
			this.mapKey2mapDate2OPStat.put(key, mapDate2OPStat);
			for(OPStat stat:stats)
			{
				Date date = stat.getTime();
				beginnings.add(date);
				// A repeated start time for one key keeps only the later record.
				mapDate2OPStat.put(date, stat);
			}
		}
		// The TreeSet sorts and removes duplicates across all keys before it is copied to the
		// list.
		this.beginnings = new Vector<Date>(beginnings);
	}
}
