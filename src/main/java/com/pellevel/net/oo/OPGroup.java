package com.pellevel.net.oo;

/**
 * 用户权限的一个组，可以对其中的node（OPObject）进行统一授权。
 *
 */
public interface OPGroup extends OPBlock {

	/*** 组的ID	 */
	public abstract Integer getID() ;

	/*** 组的名称	 */
	public abstract String getName() ;

	/*** 是否为节点	 */
	public abstract boolean isNode() ;

}
