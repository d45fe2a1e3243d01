/*
 * A named point in the database that is identified by its ID during communication.
 * OPException.createNoField reads FIELD_PN from a block to name the point in its message.
 */
package com.pellevel.net.oo;

/**
 * 客户放在库中的一个点。OPObject
 * 由对象ID和名字标识，命名例如："DI01"，在通信时，使用ID表示对象。
 */
public interface OPObject extends OPBlock
{
	final static int ID_GENERATE = 0;
	final static char NAME_SPLITER = '.';
	final static String FIELD_ID = "ID";
	final static String FIELD_PN = "PN";
	final static String FIELD_ED = "ED";
	final static String FIELD_ND = "ND";

	/*** ID	 */
	public abstract Integer getID();

	/*** 点名	 */
	public abstract String getName();

	/*** 得到全局名称。		 */
	public abstract String getGlobalName();

	public abstract String getDescription();

	public abstract void setDescription(String description);

	/*** 返回该点所属于父 */
	public abstract OPObject getParent();

	public void refresh() throws OPException;

	/*** 创建可以取值的数据块*/
	public abstract OPData createData();
	
	/*** 得到可以取值的数据块*/
	public abstract OPData getData();
}
