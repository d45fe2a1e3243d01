/*
 * Wraps one real-time value record whose AS status word holds flag bits for scan, alarms,
 * acknowledge, timeout and quality. The getters test bits through the inherited isOn, and the
 * setters change them with setOn and setOff. getQualityString and setQuality translate bits 8, 9
 * and 15 to and from quality words.
 */
package com.pellevel.net;

import com.pellevel.net.common.DynamicData;
import com.pellevel.net.scheme.OPDataBaseMetaData;
import com.pellevel.net.utils.OPProtocolUtils;

/**
 * 实时数据
 * 
 *
 */
public class  OPDynamicData extends DynamicData {

	private static final long serialVersionUID = 8195115033568216980L;

	static final String FIELD_DXV 		= "DXV";
	static final String FIELDV_QUALITY	= "QUAL_";
	
	static final String QUALITY_DESC_TIMEOUT	= "Timeout";
	static final String QUALITY_DESC_GOOD		= "Good";
	static final String QUALITY_DESC_FAIR		= "Fair";
	static final String QUALITY_DESC_POOR		= "Poor";
	static final String QUALITY_DESC_BAD		= "Bad";
	
	OPDynamicData(){
	}
	
	/**
	 * Sizes the byte record from the dynamic template that metaData holds for the type's template
	 * ID, and takes metaData's encoding as the charset.
	 */
	OPDynamicData( OPDataBaseMetaData metaData, String type ){
		this.templateID = OPProtocolUtils.getTemplateIDFromTypeName( type );
		this.charsetName = metaData.getEncoding();
		this.fieldTemp = metaData.getDynamic( new Integer( this.templateID ) );
		int staticLength = fieldTemp.getTotalLength();
		bytes = new byte[ staticLength ];
	}
	
	
	public Boolean isScan(){
		return isOn( 11 );
	}
	
	public Boolean isAlarmAck(){
		return isOn( 13 );
	}
	
	public Boolean isAlarmCheck(){
		return isOn( 5 );
	}
	
	public Boolean isAlarmLow(){
		return isOn( 2 );
	}
	
	public Boolean isTimeout(){
		return isOn( 15 );
	}
	
	public Boolean isAlarm(){
		return isOn( 7 );
	}
	
	public Boolean isAlarm2(){
		return isOn( 4 );
	}
	
	
	public Boolean isAlarmHigh(){
		return isOn( 3 );
	}
	
	public void setAlarmAck( boolean b ){
		if( b ){
			setOn( 13 );
		}else{
			setOff( 13 );
		}
	}
	
	public void setAlarmCheck( boolean b ){
		if( b ){
			setOn( 5 );
		}else{
			setOff( 5 );
		}
	}
	
	public void setAlarmHigh( boolean b ){
		if( b ){
			setOn( 3 );
		}else{
			setOff( 3 );
		}
	}
	
	public void setAlarmLow( boolean b ){
		if( b ){
			setOn( 2 );
		}else{
			setOff( 2 );
		}
	}
	
	public String getQualityString(){
		// Bit 15 outranks quality, so timeout wins whatever bits 8 and 9 hold. Otherwise those two
		// bits give 0 Good, 1 Fair, 2 Poor and 3 Bad, so AS 0x0200 reads as Poor.
		if( ( getAS() & 0x8000 ) != 0 ){
			return QUALITY_DESC_TIMEOUT;
		}
		switch( ( getAS() & 0x0300 ) >> 8 ){
		case 0: return QUALITY_DESC_GOOD;
		case 1: return QUALITY_DESC_FAIR;
		case 2: return QUALITY_DESC_POOR;
		case 3: return QUALITY_DESC_BAD;
		default:
			return "n/a";
		}
	}
	
	/**
	 * Timeout sets only bit 15 and leaves bits 8 and 9 alone. Unknown words change nothing, and a
	 * null string throws NullPointerException.
	 */
	public void setQuality( String q ){
		if( q.equalsIgnoreCase( QUALITY_DESC_TIMEOUT ) ){
			setOn( 15 );
		}else{
			if( q.equalsIgnoreCase( QUALITY_DESC_BAD ) ){
				setOn( 8 );
				setOn( 9 );
			}else if( q.equalsIgnoreCase( QUALITY_DESC_FAIR ) ){
				setOn( 8 );
				setOff( 9 );
			}else if( q.equalsIgnoreCase( QUALITY_DESC_POOR ) ){
				setOff( 8 );
				setOn( 9 );
			}else if( q.equalsIgnoreCase( QUALITY_DESC_GOOD ) ){
				setOff( 8 );
				setOff( 9 );
			}
		}
	}
	
	public void setTimeout( boolean b ){
		if( b ){
			setOn( 15 );
		}else{
			setOff( 15 );
		}
	}
	
	public void setAlarm2( boolean b ){
		if( b ){
			setOn( 4 );
		}else{
			setOff( 4 );
		}
	}
	@Override
	public String toString() {
		return "OPDynamicData: time:" + OPNetConst.DATAFORMAT_MS.format( getTime() ) +
								",AV:" + this.getAV() +
								",AS:" + this.getAS()+
										" , UnsignedAS:"+this.getUnsignedAS();
	}

	/**
	 * 位操作
	 * 
	 * @param bit
	 *            0...15
	 */
	protected void setOn( final int bit ) {
		// The short cast keeps 16 bits, so setting bit 15 makes AS negative.
		final short newValue = (short)( ( 1 << bit ) | getAS() );
		putValue( "AS", newValue );
	}

	/**
	 * 位操作
	 * 
	 * @param bit
	 */
	protected void setOff( final int bit ) {
		// Subtraction clears the bit only when it is set, which is why the isOn guard comes first.
		// For example, 0x0308 minus 1<<3 gives 0x0300.
		if ( isOn( bit ) ) {
			final short newValue = (short)( getAS() - ( 1 << bit ) );
			putValue( "AS", newValue );
		}
	}

}
