package com.pellevel.net.oo;

import java.util.List;

/** <p>类说明：</p>
 * 数据库描述信息<br>
 */
public interface OPDatabase extends OPObject{
	/** 数据库名称  */
	public static final String DB_NAME="W3";
	/** 数据库ID  */
	public static final int DB_ID=0;
	/**
	 * <p>方法说明：</p>
	 * 获得所有的点库节点，包含工作节点和硬件节点<br>
	 * @return List<DBNode>
	 */
	List<DBNode> getNodes()throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 获得ID的点库节点信息<br>
	 * @param nodeID 节点ID
	 * @return DBNode
	 */
	DBNode getNode(int nodeID)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 获得名称的点库节点信息<br>
	 * @param nodeName 节点名称
	 * @return DBNode
	 */
	DBNode getNode(String nodeName)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 创建点库节点<br>
	 * @param nodeID 节点ID
	 * @param nodeName 节点名称
	 * @return DBNode
	 */
	DBNode createNode(int nodeID,String nodeName);
	/**
	 * <p>方法说明：</p>
	 * @param nodeName 节点名称
	 * @return DBNode
	 */
	DBNode createNode(String nodeName);
	/**
	 * Creates a node with neither ID nor name. The node still has to go through insert before it
	 * exists in the database.
	 */
	DBNode createNode();
	/**
	 * <p>方法说明：</p>
	 * 数据库中删除点库<br>
	 * @param node 点库节点信息
	 * @throws OPException 抛出网络异常
	 */
	void delete(DBNode node)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 数据库中插入点库<br>
	 * @param node 点库节点信息
	 * @throws OPException 抛出网络异常
	 */
	void insert(DBNode node)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 数据库中更新点库<br>
	 * @param node 点库节点信息
	 * @throws OPException 抛出网络异常
	 */
	void update(DBNode node)throws OPException;
	/**
	 * <p>方法说明：</p>
	 * 数据库的所有信息，指定刷新点库节点数据<br>
	 * @throws OPException 抛出网络异常
	 */
	void refreshNodes()throws OPException;
}
