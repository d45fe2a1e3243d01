package com.pellevel.net.oo;

/** <p>类说明：</p>
 * 数据采集识别单元，唯一表示一个数据采集点<br>
 */
public interface OPCollector {
	/** 数据采集的溯源客户端 */
	public static final String FIELD_ID="ID";
	/** 数据采集单元名称 */
	public static final String FIELD_ND="ND";
	/** 数据采集单元描述 */
	public static final String FIELD_ED="ED";
	/** 设备网络地址 */
	public static final String FIELD_IP="IP";
	/** 备份设备网络地址 */
	public static final String FIELD_BA="BA";
	/** 网络连接地址 */
	public static final String FIELD_LN="LN";
	/**
	 * <p>方法说明：</p>
	 * 返回推送地址的ID<br>
	 * 一般就是openplant服务中HD_Collect_Net中ID，只有在采集连接点新创建的时候，该ID才是0<br>
	 * @return ID
	 */
	int getID();
	/**
	 * <p>方法说明：</p>
	 * 地址所属的点库节点<br>
	 * @return 数据数数点点库节点，返回热插拔信息，当新建连接点时，会返回Null<br>
	 */
	DBNode getParent();
	/**
	 * <p>方法说明：</p>
	 * 当前数据采集单元描述<br>
	 * @return
	 */
	String getDescription();
	/**
	 * <p>方法说明：</p>
	 * 获得当前主设备用于TCP/IP的地址<br>
	 * @return
	 */
	String getDeviceAddress();
	/**
	 * <p>方法说明：</p>
	 * 获得当前备用设备用于TCP/IP的地址<br>
	 * @return
	 */
	String getBackupAddress();
	/**
	 * <p>方法说明：</p>
	 * 获得当前采集连接地址<br>
	 * @return
	 */
	String getLinkAddress();
}
