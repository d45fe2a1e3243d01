/*
 * Gives a database object whose calls forward to the connection from getServer. Insert, update and
 * delete each wrap one node in a list for the connection's batch methods and ignore null. The
 * database's name and global name are both the constant "W3", which serves as the parent for node
 * creation and as the prefix for name lookups.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.DBNode;
import com.pellevel.net.oo.OPConnection;
import com.pellevel.net.oo.OPData;
import com.pellevel.net.oo.OPDatabase;
import com.pellevel.net.oo.OPException;
import com.pellevel.net.oo.OPObject;

import java.util.List;
import java.util.Vector;

public class OPDatabaseImpl
	extends OPObjectImpl
	implements OPDatabase
{
	@Override
	public void delete(DBNode node) throws OPException
	{
		// A null node is a silent no-op rather than an error; update and insert follow the same
		// rule.
		if(node == null)
		{
			return;
		}
		List<DBNode> nodes = new Vector<DBNode>();
		nodes.add(node);
		
		this.getServer().deleteNode(nodes);
	}
	
	@Override
	public void update(DBNode node) throws OPException {
		if(node == null)
		{
			return;
		}
		List<DBNode> nodes = new Vector<DBNode>();
		nodes.add(node);
		
		this.getServer().updateNode(nodes);
	}
	
	@Override
	public void insert(DBNode node) throws OPException {
		if(node == null)
		{
			return;
		}
		List<DBNode> nodes = new Vector<DBNode>();
		nodes.add(node);
		
		OPConnection server = this.getServer();
		server.insertNode(nodes);
	}
	
	@Override
	public DBNode createNode(int id,String name) {
		// Passes this database as the owner, so the connection builds the node under it.
		return this.getServer().createNode(this, id, name);
	}
	
	@Override
	public DBNode createNode(String name) {
		// ID_GENERATE asks for a generated id; the no-argument overload also leaves the name null.
		return this.createNode(ID_GENERATE, name);
	}
	
	@Override
	public DBNode createNode() {
		return this.createNode(ID_GENERATE,null);
	}
	
	@Override
	public List<DBNode> getNodes() throws OPException
	{
		return this.getServer().getNodes(this);
	}
	
	@Override
	public DBNode getNode(int id) throws OPException
	{
		return this.getServer().getNode(id);
	}
	
	/**
	 * Looks the node up by this database's name followed by '.' and the given name.
	 */
	@Override
	public DBNode getNode(String name) throws OPException
	{
		return this.getServer().getNode(this.getName() + '.' + name);
	}
	
	@Override
	public String getGlobalName() {
		return "W3";
	}
	
	@Override
	public String getName()
	{
		// The fixed name also builds node lookups, so getNode("P1") asks the connection for
		// "W3.P1".
		return "W3";
	}
	
	@Override
	public OPObject getParent() {
		return null;
	}

	@Override
	public void refreshNodes() throws OPException
	{
		this.getServer().refreshNodes(this);
	}
	
	@Override
	public OPData getData()
	{
		// The database's own data record is fetched by its global name.
		String globalName = this.getGlobalName();
		return this.getServer().getData(globalName);
	}
}
