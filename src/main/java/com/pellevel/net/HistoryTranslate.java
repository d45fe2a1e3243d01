/*
 * Finds or builds the history record for a millisecond time, matching records at one-second
 * resolution, so 1500 ms matches a record at 1000 ms. The loop stops at the first later record, so
 * the array must be in ascending time order. A time that falls between two records is filled from
 * both neighbours.
 */
package com.pellevel.net;

public class HistoryTranslate {

	public static OPHisData getDataByTime( final long currentTime, OPHisData[] datas ){
		long time = currentTime/1000;
		for( int i = 0; i < datas.length ; i++ ){
			OPHisData data = datas[ i ];
			long dataTime = data.getTime()/1000;
			if( time == dataTime ){
				return data;
			}else if( time < dataTime ){
				// A time before the first record returns that record. A time after the last
				// record, or an empty array, yields null.
				if( i == 0 ){
					return data;
				}
				return translateSpanHistory(datas[i-1], datas[i], currentTime );
			}else{
				continue;
			}
		}
		return null;
	}
	
	private static OPHisData translateSpanHistory(OPHisData d1, OPHisData d2, final long time ){
		int tid = d1.getTemplateID();
		
		switch( tid ){
		// linear interpolation for these templates, step-hold otherwise
		case OPNetConst.RT_AX_TYPE_ID :
		case OPNetConst.RT_R8_TYPE_ID :{
			double v1 = d1.getAV();
			double v2 = d2.getAV();
			// Example: a value of 10 at 1000 ms and 20 at 3000 ms gives 15 at 2000 ms.
			double v = v1 + (v2-v1)*(time-d1.getTime())/(d2.getTime()-d1.getTime());
			OPHisData data = new OPHisData(d1.getTypeString(), d1.getCharsetName(), d1.getFieldTemp() );
			data.putValue( "TM", time );
			data.putValue( "AV", v );
			data.putValue( "AS", d1.getAS() );
			return data;
		}
		default:
			OPHisData data = new OPHisData(d1.getTypeString(), d1.getCharsetName(), d1.getFieldTemp() );
			data.putValue( "TM", time );
			data.putValue( "AV", d1.getValue("AV") );
			data.putValue( "AS", d1.getAS() );
			return data;
		}
	}
}
