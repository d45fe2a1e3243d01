/*
 * Keeps one process-wide OPNetwork that hands out database connections. It caches one OPConnection
 * for each OPSessionConnects that OPConnectsFactory returns for the given address and credentials.
 * It also remembers the last server returned.
 */
package com.pellevel.net.oo;

import com.pellevel.net.IOPConnect;
import com.pellevel.net.OPConnectsFactory;
import com.pellevel.net.OPSessionConnects;
import com.pellevel.net.oo.im.OPServerImpl;

import java.util.HashMap;

/**
 * 客户端根据网络连接，生成一个网络单例。实时数据库的所有功能在该网络数据库中
 * 以调用方法的形式给出。
 *
 */
public class OPNetwork
{
	static OPNetwork network;
	private OPConnection currentServer;

	private OPNetwork()
	{
	}

	private HashMap<OPSessionConnects, OPConnection> mapConn2Server = new HashMap<OPSessionConnects, OPConnection>();

	public static synchronized OPNetwork getInstance()
	{
		if (network == null)
		{
			network = new OPNetwork();
		}

		return network;
	}

	public static boolean hasInstance()
	{
		return (network != null);
	}

	public static void freeInstance()
	{
		// This only drops the shared reference, and a later getInstance builds a fresh instance
		// with an empty cache.
		network = null;
	}

	public OPConnection getConnection(String ip) throws OPException
	{
		// Uses port 8200 with a null user name and password.
		return getConnection(ip, 8200, null, null);
	}

	public synchronized OPConnection getConnection(String ip, int port, String userName, String password) throws OPException
	{
		OPSessionConnects connects = OPConnectsFactory.getSessionConnects(ip, port, userName, password);
		OPConnection server = mapConn2Server.get(connects);
		if (server == null)
		{
			OPServerImpl serverImpl = new OPServerImpl();
			// Check that a connection can be obtained
			IOPConnect conn = connects.getConnect();
			if (conn == null)
				throw new OPException(
						"Can not connect to real-time database.");
			server = serverImpl;
			serverImpl.setConnects(connects);
			mapConn2Server.put(connects, server);
			connects.freeConnect(conn);
			serverImpl.initialize();
		}
		// Every server returned here, cached or new, becomes the one getConnection() returns.
		currentServer = server;
		return server;
	}

	/*** 得到最后一次连接的服务器	 */
	public synchronized OPConnection getConnection()
	{
		return currentServer;
	}
}
