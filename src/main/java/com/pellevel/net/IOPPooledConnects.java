/*
 * Declares a connection pool for one host, port, user and password. It hands out connections,
 * wraps a SocketIO in a new one, takes connections back or closes them, and reports usage and the
 * shared metadata.
 */
package com.pellevel.net;

import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.IOException;

public interface IOPPooledConnects{
	IOPConnect getConnect();
	
	IOPConnect createConnect(SocketIO socket);
	
	void freeConnect( IOPConnect connect );
	
	void closeConnect( IOPConnect connect )throws IOException;

	void closeAll();
	
	String getUsage();
	
	OPDataBaseMetaData getOPMetaData();
	
	// getter setter
	public int getMinConn();
	public void setMinConn(int minConn);
	public int getMaxConn();
	public void setMaxConn(int maxConn);
	String getHost() ;
	int getPort() ;
	String getUser();
	String getPassword();
	
}
