package com.pellevel.net.oo;

import java.util.List;

/** <p>类说明：</p>
 * 数据库HDKIT，节点信息<br>
 */
public interface DBNode extends OPObject{
	/** 
	 * <p>方法说明：</p>
	 * 点库节点表中,根据代表工作目录的字段，来判断是否是工作目录<br>
	 * 可以创建数据点<br>
	 */
	public static final String  FIELD_LC = "LC";
	
	/**
	 * <p>方法说明：</p>
	 * 根据数据点ID，数据点名称以及数据点类型，创建数据点<br>
	 * 需要把数据点插入到Database中才有效<br>
	 * @param ID 数据点ID
	 * @param pn 数据点名称
	 * @param recordType
	 * @return DBPoint 返回数据点描述
	 */
	DBPoint createPoint(int ID,String pn,int recordType);
	/**
	 * <p>方法说明：</p>
	 * @param pn 数据点名称
	 * @param recordType
	 * @return
	 */
	DBPoint createPoint(String pn,int recordType);
	/**
	 * Creates a point with neither ID nor name given.
	 */
	DBPoint createPoint();
	OPDatabase getParent();
	/**
	 * Boxed, so callers must allow for null.
	 */
	Integer getParentID();
	/**
	 * <p>方法说明：</p>
	 * 如果名称不存在，则返回为Null<br>
	 * @param pointName
	 * @return
	 */
	DBPoint getPoint(String pointName) throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 如果ID不存在，则返回为Null<br>
	 * @param pointID
	 * @return
	 */
	DBPoint getPoint(int pointID) throws OPException;
	List<DBPoint> getPoints() throws OPException;
	String getGlobalName();
	/**
	 * Each write comes in a single-point form and a list form.
	 */
	void insert(DBPoint point)throws OPException;
	void insert(List<DBPoint> points)throws OPException;
	void update(DBPoint point)throws OPException;
	void update(List<DBPoint> points)throws OPException;
	void delete(DBPoint point)throws OPException;
	void delete(List<DBPoint> points)throws OPException;
	void refreshPoints()throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 返回所有的push点，均有这个属性，返回值为true<br>
	 * @return
	 */
	boolean isAlarmSupport();
	void setAlarmSupport(boolean alarmSupport);
}
