/*
 * Holds one group's raw id, name and pending-change bits. OPSecurityProtocol reads and clears
 * those bits when it syncs with the server, and trash and recall let a delete be marked and then
 * undone.
 */
package com.pellevel.net.security;

class OPGroup implements Group
{
	/**
	 * Raw ids at or above this value are groups, and ids from 1 up to it are nodes; getId reports
	 * an id relative to it, so raw 1030 gives 6.
	 */
	final static int GROUP_BEGIN_ID = 1024;
	private int		 id;
	private String   name;	
	private int		 change_log;
	private int		 saved_log;
	private int		 error;
	
	OPGroup(int id, String name, int log)
	{
		this.id   = id;
		this.name = name;
		change_log = log;
		saved_log  = 0;
	}
	
	void clone(OPGroup g)
	{
		this.id 		= g.id;
		this.name		= g.name;
		change_log		= g.change_log;
		saved_log		= g.saved_log;
		error           = g.error;
	}
	
	public  int		getId()		{ return this.id - GROUP_BEGIN_ID; }
	public  int		getRawId()	{ return this.id; }
	public  String  getName() 	{ return this.name;}
	public	boolean isNode()	{ return id > 0 && id < GROUP_BEGIN_ID; }
	
	void	setName(String s)	{ this.name = s; this.change_log |= OPSecurityProtocol.LOG_UPDATE; }
	public	void	setError(int i)	{ error = i;}
	public	int		getError()	{ return error; }		
	void	setLog(int i)	{ this.change_log = i; }
	int		getLog()		{ return change_log; }
	
	void	trash()		{ saved_log = change_log; change_log = OPSecurityProtocol.LOG_DELETE; }
	void	recall()	{ change_log = saved_log; }
	boolean isDelete()	{ return (change_log & OPSecurityProtocol.LOG_DELETE) != 0; }
}
