package com.pellevel.net.oo;

import java.util.Date;

/** <p>类说明：</p>
 * 历史报警数据点的描述信息<br>
 */
public interface OPAlarmData {
	/** 得到本次操作第几条 */
	public static final String FIELD_PID="PID";			
	/** 得报警警序号 */
	public static final String FIELD_RT="RT";	
	/** 得到每采样结果的状态 */
	public static final String FIELD_AS= OPData.FIELD_AS;	
	/** 得到每采样结果的数据 */
	public static final String FIELD_AV=OPData.FIELD_AV;				
	/** 得到每采样结果的时间 */
	public static final String FIELD_TM=OPData.FIELD_TM;
	/** 文本字符串 1*/
	public static final String FIELD_T1="T1";	
	/** 文本字符串 2*/
	public static final String FIELD_T2="T2";	

	/**
	 * <p>方法说明：</p>
	 * 获得ID<br>
	 * @return
	 */
	Integer getPointID();
	/**
	 * <p>方法说明：</p>
	 * 获得时间<br>
	 * @return
	 */
	Date getT();
	/**
	 * <p>方法说明：</p>
	 * 获得T1时间<br>
	 * @return
	 */
	Date getT1();
	/**
	 * <p>方法说明：</p>
	 * 获得T2时间<br>
	 * @return
	 */
	Date getT2();
	/**
	 * <p>方法说明：</p>
	 * 获得状态信息<br>
	 * 状态信息分三位<br>
	 * 1.后两位是系统低字节的信息，主要用来表达此数据的来源<br>
	 * 2.中间是数据的质量<br>
	 * 3.第一位是数据的报警情况<br>
	 * @return
	 */
	OPStatus getStatus();
	/**
	 * <p>方法说明：</p>
	 * 获得值<br>
	 * @return
	 */
	Double getValue();
}
