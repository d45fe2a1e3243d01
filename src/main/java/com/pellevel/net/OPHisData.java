/*
 * Holds one history record as bytes laid out by a field template, ordered and keyed by its time.
 * HistoryTranslate builds new records through the charset-and-template constructor. clone copies
 * the bytes but shares the template.
 */
package com.pellevel.net;

import com.pellevel.net.common.DynamicData;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;
import com.pellevel.net.utils.OPProtocolUtils;

/**
 * 历史数据
 * 
 *
 */
public class OPHisData extends DynamicData implements Comparable,IOPCloneable{
	
	private static final long serialVersionUID = -7177283073998118229L;

	OPHisData(){
	}
	
	OPHisData( OPDataBaseMetaData metaData, String type ){
		this.templateID = OPProtocolUtils.getTemplateIDFromTypeName( type );
		this.charsetName = metaData.getEncoding();
		this.fieldTemp = metaData.getDynamic( new Integer( this.templateID ) );
		// With no template for the type, bytes stays null, and clone allows for that.
		if( this.fieldTemp != null ){
			int staticLength = fieldTemp.getTotalLength();
			this.bytes = new byte[ staticLength ];
		}
	}
	
	OPHisData( final String type, final String charset, OPSchemeNodeTemplate ft   ){
		this.templateID = OPProtocolUtils.getTemplateIDFromTypeName( type );
		this.charsetName = charset;
		this.fieldTemp = ft;
		if( this.fieldTemp != null ){
			int staticLength = fieldTemp.getTotalLength();
			this.bytes = new byte[ staticLength ];
		}
	}	
	
	public int compareTo(Object obj){
		OPHisData hisData=(OPHisData)obj;
		// Orders records by ascending time, so 2000 compared with 1000 gives 1. A non-OPHisData
		// argument throws ClassCastException.
		int r = (hisData.getTime() == this.getTime())?0:(this.getTime()>hisData.getTime()?1:-1);
		return r;
	}
	
	public OPHisData clone(){
		OPHisData result=new OPHisData();
		result.templateID=templateID;
		result.charsetName=charsetName;
		result.fieldTemp=fieldTemp;
		result.charsetName=charsetName;
		// Copies the array, so edits to the copy leave this record's bytes unchanged.
		result.bytes = bytes == null ? null : bytes.clone();
		return result;
	}
	
	@Override
	public String toString() {
			return "DynamicData: time:" + OPNetConst.DATAFORMAT_MS.format( getTime() ) +
							",AV:" + this.getAV() +
							",AS:" + this.getAS();
	}
	
	public long getKey(){
		return getTime();
	}

	
}
