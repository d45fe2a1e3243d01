package com.pellevel.net.oo;

import java.util.Date;

/** <p>类说明：</p>
 * 数据块描述信息<br>
 */
public interface OPData extends OPBlock {
	/** 
	 * <p>字段说明：</p>
	 * PREFIX = "DATA."<br>
	 */
	public static final String PREFIX="DATA.";
	/** 
	 * <p>字段说明：</p>
	 * FIELD_AV = "AV"<br>;
	 */
	public static final String FIELD_AV="AV";	
	/** 
	 * <p>字段说明：</p>
	 * FIELD_AS = "AS"<br>;
	 */
	public static final String FIELD_AS = "AS";
	/** 
	 * <p>字段说明：</p>
	 * FIELD_TM = "TM"<br>;
	 */
	public static final String FIELD_TM="TM";
	/** 
	 * <p>字段说明：</p>
	 * FIELDV_AV_N = "AV_N"<br>;
	 */
	public static final String FIELDV_AV_N="AV_N";	
	/** 
	 * <p>字段说明：</p>
	 * FIELDV_AS_BIN = "AS_BIN"<br>;
	 */
	public static final String FIELDV_AS_BIN="AS_BIN";
	/** 
	 * <p>字段说明：</p>
	 * FIELDV_AS_HEX = "AS_HEX"<br>;
	 */
	public static final String FIELDV_AS_HEX="AS_HEX";
	/**
	 * <p>方法说明：</p>
	 * 获得状态<br>
	 * @return
	 */
	OPStatus getStatus();
	/**
	 * <p>方法说明：</p>
	 * 获得数值Double类型<br>
	 * @return
	 */
	Double getValue();
	/**
	 * <p>方法说明：</p>
	 * 获得时间<br>
	 * @return
	 */
	Date getDateTime();
	/**
	 * <p>方法说明：</p>
	 * 设置Double类型的值<br>
	 * @param value double 值
	 */
	void setValue(Double value);
	/**
	 * <p>方法说明：</p>
	 * 设置当前时间<br>
	 * @param dateTime 时间
	 */
	void setDateTime(Date dateTime);
	/**
	 * <p>方法说明：</p>
	 * 设置当前状态<br>
	 * @param status 状态
	 */
	void setStatus(OPStatus status);
}
