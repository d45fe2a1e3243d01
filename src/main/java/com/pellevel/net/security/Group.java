/*
 * Read-only view of a group: its id, its name and whether it is a node.
 */
package com.pellevel.net.security;

public interface Group
{	
	public int	  getId		();
	public String getName	();
	public boolean isNode	();
}
