/*
 * Builds OPC DA connections from the data source settings in the configuration and disconnects
 * them again.
 */
package com.pellevel.das.opc;

import com.pellevel.das.opc.cfg.DataSource;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.log.LoggerFactory;

import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.logging.LogManager;

import org.apache.log4j.Logger;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Server;

public class OpcConnector 
{
	private OpcDasConfig config;
	private Logger logger = LoggerFactory.getInstance(OpcConnector.class);
	
	public OpcConnector(OpcDasConfig config)
	{
		this.config = config;
	}

	
	/**
	 * Reloads the `java.util.logging` settings from /logger.properties on each call. A failed
	 * connect is only logged, and the unconnected `Server` is still returned. Null comes back only
	 * when a step before connect throws, so callers must check for it.
	 */
	public Server borrowConnection()
	{
		try
		{
			InputStream is = OpcConnector.class.getResourceAsStream("/logger.properties");
			LogManager.getLogManager().readConfiguration(is);
			is.close();
			
			final ConnectionInformation ci = new ConnectionInformation();
			DataSource dataSource = config.getDataSource();
			ci.setHost(dataSource.getAdd());
			ci.setDomain(dataSource.getDomain());
			ci.setClsid(dataSource.getClsid());
			ci.setUser(dataSource.getUser());
			ci.setPassword(dataSource.getPassword());

			Server server = new Server(ci, Executors.newSingleThreadScheduledExecutor());
			try {
				server.connect();
			} catch (Exception e) {
				logger.error("server connection refused!");
			}
			
			return server;
		}
		catch(Exception e)
		{
			logger.warn( " get connection is fail!" , e );
		}
		return null;
	}
	
	/**
	 * Disconnects only when `getServerState()` is non-null; a null server argument throws
	 * `NullPointerException`.
	 */
	public void releaseConnection(Server server)
	{
		if( server.getServerState() != null )
		{
			server.disconnect();
		}
	}

}
