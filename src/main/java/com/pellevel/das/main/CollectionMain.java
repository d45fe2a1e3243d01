/*
 * Starts the data acquisition service. `main` checks a license file, builds the shared
 * configuration and web controller through `init()`, and then serves HTTP commands with Jetty
 * while background threads collect OPC readings. Startup ends with only a log entry if the license
 * file is absent or its check returns nonzero. After Jetty starts, the point CSV is read and the
 * OPC collector thread is launched. The Redis writer and archiver threads follow only when caching
 * is possible, and the main thread then blocks in `join` until the server stops.
 */
package com.pellevel.das.main;

import com.pellevel.das.RedisServer;
import com.pellevel.das.WebDasController;
import com.pellevel.das.WebDasControllerImpl;
import com.pellevel.das.cache.DataArchiveRunnable;
import com.pellevel.das.opc.OpcConnector;
import com.pellevel.das.opc.OpcDasRunnable;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.das.tcp.WriteDynRunnable;
import com.pellevel.log.LoggerFactory;
import com.pellevel.security.AuthorityProxy;
import com.pellevel.security.AuthorizedInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class CollectionMain 
{
	private OpcConnector connector;
	
	private static Logger logger = LoggerFactory.getInstance(CollectionMain.class);
	
	private static OpcDasConfig config;
	
	private static WebDasController webDasController;
	
	private static final String STOP = "Stop";
	
	private static final String GET_JSON_POINTS_QUALITY = "GetJsonPointsQuality";
	
	private static final String GET_JSON_POINTS = "GetJsonPoints";

	private static final String ProductName = "magusbox";

	private static final String AttributeName = "opcdas";
	
	
	/**
	 * Assigns the static `config` and `webDasController` that `main` and the servlet use, so an
	 * instance must be built before either is read.
	 */
	public CollectionMain()
	{
		config = OpcDasConfig.load();
		
		connector = new OpcConnector(config);
		
		webDasController = new WebDasControllerImpl(config,connector);
	}

	/**
	 * The created instance is discarded; only the static fields it sets are kept.
	 */
	public static void init()
	{
		new CollectionMain();
	}

	public static void main(String[] args) {

		AuthorizedInfo info = new AuthorizedInfo();
		int checked ;
		info.setProduct(ProductName);
		info.setAttributes(AttributeName);
		// The license is looked up two directories above the working directory, with backslashes
		// turned into slashes first; for example, a working directory of /opt/app/bin gives
		// /opt/license/license.xml.
		String path = System.getProperty("user.dir").replaceAll("\\\\", "/");
		File file = new File(path);
		String filepath = file.getParentFile().getParentFile().getAbsolutePath();
		filepath = filepath +"/license/license.xml";
		File parentFile = new File(filepath);
		if (filepath == null || !parentFile.isFile()) {
			logger.error("授权文件不存在，文件存放路径为："+filepath+"!!");
			return;
		}
		checked = AuthorityProxy.check(filepath, info);
		if(checked != 0)
		{
			logger.error("授权文件无法识别!!");
			return;
		}
		logger.info("授权验证通过！");
		
		// Must run before `config` is read for the port, because `config` is only assigned in the
		// constructor.
		init();
		int port = config.getDataDest().getListenAddress();//获得web页面的监听端口
		Server server = new Server(port);
		
		ServletContextHandler hand = new ServletContextHandler();
		hand.addServlet(new ServletHolder(new HttpServlet(){
			private static final long serialVersionUID = 1L;

			@Override
			public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				// A missing or unknown command falls through every branch, and the response is
				// left empty.
				String command = req.getParameter("command");					

				if( command != null && command.equals(GET_JSON_POINTS) )
				{
					String  points =  req.getParameter("pointIds");
					webDasController.GetJsonPoints(req, resp,points);
				}
				else if( command != null && command.equals(GET_JSON_POINTS_QUALITY) )
				{
					webDasController.GetJsonPointsQuality(req, resp);
				}
				else if( command != null && command.equals(STOP) && InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress() )//只接受本机的停止命令
				{
					webDasController.stopServer();
				}
				else if(command!=null&&command.equals("Status")){
					webDasController.GetStatus(req, resp);
				}
			}
			
			
		}), "/");
		
		
		SessionManager sm=new HashSessionManager();
		hand.setSessionHandler(new SessionHandler(sm));
		
		server.setHandler(hand);
		
		try {
			server.start();
			OpcDasConfig.readCSV();
			OpcDasRunnable das = new OpcDasRunnable(config);
			das.start();
			
			// This is the same test that makes the collector push to Redis, so the writer and
			// archiver start only when readings are cached there.
			if(config.getDataDest().getCachesize() != 0 && RedisServer.getRedis() != null)
			{
				WriteDynRunnable writeDyn = new WriteDynRunnable(config);
				writeDyn.start();
				DataArchiveRunnable dRunnable = new DataArchiveRunnable(config);
				dRunnable.start();
			}

			server.join();
		} catch (Exception e) {
			logger.error(e);
		}
		
	}

}
