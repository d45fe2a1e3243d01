/*
 * The status word of a real-time point. The whole word is read and written as a short, and the
 * alarm, acknowledge, timeout and scan flags and a text quality each have their own getter and
 * setter. The constants give the names of the bit fields, a STATUS. prefix, a QUAL_ prefix and the
 * five quality texts Timeout, Good, Fair, Poor and Bad.
 */
package com.pellevel.net.oo;

/**
 * 实时点的状态字，有一组状态位域
 *
 */
public interface OPStatus
{
	String PREFIX = "STATUS.";
	String FIELD_TIMEOUT = "TIMEOUT";
	String FIELD_PH7 = "PH7";
	String FIELD_ALMACK = "ALMACK";
	String FIELD_PH6 = "PH6";
	String FIELD_SCAN = "SCAN";
	String FIELD_PH5 = "PH5";
	String FIELD_QUALITY = "QUAL";
	String FIELD_ALARM = "ALARM";
	String FIELD_PH4 = "PH4";
	String FIELD_PH3 = "PH3";
	String FIELD_ALMCHK = "ALMCHK";
	String FIELD_ALMHIG = "ALMHIG";
	String FIELD_ALMLOW = "ALMLOW";
	String FIELD_PH2 = "PH2";
	String FIELD_DXV = "DXV";

	String FIELDV_QUALITY = "QUAL_";
	String QUALITY_DESC_TIMEOUT = "Timeout";
	String QUALITY_DESC_GOOD = "Good";
	String QUALITY_DESC_FAIR = "Fair";
	String QUALITY_DESC_POOR = "Poor";
	String QUALITY_DESC_BAD = "Bad";

	Short getValue();

	void setValue(short value);

	/** 低告警状态。 */
	Boolean isAlarmLow();

	void setAlarmLow(boolean alarmLow);

	/** 高告警状态。 */
	Boolean isAlarmHigh();

	void setAlarmHigh(boolean alarmHigh);

	/** ALMCHK状态。 */
	Boolean isAlarmCheck();

	void setAlarmCheck(boolean alarmCheck);

	/** 告警状态。 */
	Boolean isAlarm();

	/**
	 * isAlarm2 has a setter, while isAlarm has none.
	 */
	Boolean isAlarm2();

	void setAlarm2(boolean alarm2);

	/** 得到质量字描述。 */
	String getQuality();

	void setQuality(String quality);

	/*** 得到告警ALMACK状态。	 */
	Boolean isAlarmAck();

	void setAlarmAck(boolean alarmAck);

	/*** 得到超时状态。	 */
	Boolean isTimeout();

	void setTimeout(boolean timeout);

	/*** 得到扫描状态。	 */
	Boolean isScan();

	void setScan(boolean scan);
}
