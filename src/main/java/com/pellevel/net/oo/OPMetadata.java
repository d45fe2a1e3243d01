/*
 * Describes one table: its ID, name, list of fields with lookup by name, total record length and
 * character set. STYLE_STATIC and STYLE_DYNAMIC are the values OPField.getStyle returns.
 */
package com.pellevel.net.oo;

import java.util.List;

/**
 * 数据库中的一个表，一个表的所有行都拥有同一个格式。
 * 用户可通过对象得到对象内所有域的元数据。
 *
 */
public interface OPMetadata
{
	/**    
	*域的加载方式    
	*/ 
	public static final int STYLE_STATIC = 1; 
	public static final int STYLE_DYNAMIC = 0; 
	public static final int OBJECT_ROOT = 0x0000;
	public static final int OBJECT_NODE = 0x0010;
	public static final int OBJECT_SYSTEMNODE = 0x0011;
	public static final int OBJECT_SYSTEMVAR = 0x0028;
	public static final int OBJECT_AX = 32;
	public static final int OBJECT_DX = 33;
	public static final int OBJECT_I2 = 34;
	public static final int OBJECT_I4 = 35;
	public static final int OBJECT_R8 = 36;
	public static final int OBJECT_COLLECTOR = 48;				//采集器
	public static final int OBJECT_DEVICE = 64;					//设备
	/**
	 * The negative codes cover the kinds named in the trailing notes: alarm point, statistics,
	 * user, group, version and alarm status. The positive codes cover root, node, system node,
	 * system variable, AX to R8, collector and device.
	 */
	public static final int OBJECT_ALARM_DATA = -1;				//告警点
	public static final int OBJECT_STAT = -2;					//统计域
	public static final int OBJECT_STATS = -3;					//统计域
	public static final int OBJECT_USER = -4;					//用户
	public static final int OBJECT_GROUP = -5;					//组
	public static final int OBJECT_VERSION = -6;				//版本信息
	public static final int OBJECT_AS= -7;						//告警状态域
	
	public abstract Integer getID();

	/*** 域名字	 */
	public abstract String getName();

	/*** 该对象中域的集合。		 */
	public abstract List<OPField> getFields();

	/*** @return 得到域	 */
	public abstract OPField getField(String name);

	/*** @return 该对象的总长度	 */
	public abstract int getTotalLength();
	/*** 编码	 */
    public abstract String getCharSet();
}
