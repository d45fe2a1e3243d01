/*
 * Holds history records as key to date to record, together with a sorted set of every date seen so
 * callers can walk a shared time axis. setData rebuilds everything from raw blocks, giving each
 * one its own OPDataImpl so its TM field yields the record date. putData adds single records. The
 * dateList field caches the sorted dates and is cleared whenever the set of dates changes.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPData;
import com.pellevel.net.oo.OPHistory;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class OPHistoryImpl<KeyType> implements OPHistory<KeyType>
{
	Map<KeyType,Map<Date,OPData>> data = new HashMap<KeyType,Map<Date,OPData>>();
	TreeSet<Date> dateSet = new TreeSet<Date>();
	/**
	 * Cached list view of dateSet, rebuilt by getDates after being set to null.
	 */
	List<Date> dateList;

	
	public Map<KeyType, OPBlock[]> getMapPN2OPHisData()
	{
		Map<KeyType, OPBlock[]> result = new HashMap<KeyType, OPBlock[]>();
		
		Set<KeyType> keys = this.data.keySet();
		for(KeyType key:keys )
		{
			Map<Date, OPData> mapDate2Data = this.data.get(key);
			Collection<OPData> values = mapDate2Data.values();
			// Records come out in hash-map order, not date order.
			OPBlock[] opHisDatas = values.toArray(new OPBlock[]{});
			result.put(key, opHisDatas);
		}

		return result;
	}
	
	public void setData(Map<KeyType,OPBlock[]> mapPN2OPHisData)
	{
		// 换掉原有数据: 旧键和缓存的日期表都不留
		this.data.clear();
		this.dateSet.clear();
		this.dateList = null;
		
		for(KeyType key: mapPN2OPHisData.keySet())
		{
			OPBlock[] hisArray = mapPN2OPHisData.get(key);
			Map<Date, OPData> mapDate2OPData = new HashMap<Date, OPData>();
			// The key is registered before the null check, so a key with a null array still
			// appears in getKeys with no records.
			this.data.put(key, mapDate2OPData);
			
			if(hisArray == null)
				continue;
			for(int i = 0; i < hisArray.length; i++)
			{
				try
				{
					OPBlock block = hisArray[i];
					// Each block's metadata must be an OPMetadataImpl; a failing block is printed
					// and skipped, and the rest still load.
					OPMetadataImpl metadata = (OPMetadataImpl)block.getMetadata();
					OPDataImpl data = new OPDataImpl();
					data.setMetadata(metadata);
					data.setBytes(block.getBytes());
					Date date = data.getDateTime();
					// Two blocks with the same time leave only the later one under that date.
					mapDate2OPData.put(date, data);	
					this.dateSet.add(date);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				this.dateList = null;
			}
		}
	}
	
	@Override
	public List<Date> getDates() {
		if(this.dateList == null)
		{
			// The TreeSet keeps dates ascending, so the list is sorted; the same list object is
			// returned until the dates change.
			this.dateList = new Vector<Date>(this.dateSet);
		}
		return this.dateList;
	}
	
	@Override
	public Set<KeyType> getKeys()
	{
		return this.data.keySet();
	}
	
	@Override
	public OPData getData(KeyType key,Date date)
	{
		if(key == null || date == null)
			return null;
		
		Map<Date, OPData> mapDate2Data = this.data.get(key);
		if(mapDate2Data != null)
			return mapDate2Data.get(date);
		else
			return null;
	}
	@Override
	public void putData(KeyType key,OPData value)
	{
		if(key == null || value == null)
			return;
		Map<Date, OPData> mapDate2Data = this.data.get(key);
		if(mapDate2Data == null)
		{
			// A new key's map is only put back into data after the record is added, below.
			mapDate2Data = new HashMap<Date, OPData>();
		}
		Date date = value.getDateTime();
		mapDate2Data.put(date,value);

		this.data.put(key, mapDate2Data);
		// The cache is cleared only when the date is new, since a repeated date leaves the sorted
		// list unchanged.
		if(this.dateSet.add(value.getDateTime()))
		{
			this.dateList = null;
		}
	}
	
	@Override
	public String toString() {
		String result = super.toString() + "\n";
		for(Object key:this.data.keySet())
		{
			for(Date date:this.getDates())
			{
				OPData opdata = this.data.get(key).get(date);
				if(opdata == null)
					continue;
				result += key + "\t" + date.getTime() + "\t" + opdata.getValue() + "\n";
			}
		}
		return result;
	}
	
	@Override
	public int getDataCount()
	{
		int result = 0;
		for(Object key:this.data.keySet())
		{
			// Counts records across all keys, one per distinct date per key.
			result += this.data.get(key).entrySet().size();
		}
		return result;
	}
}
