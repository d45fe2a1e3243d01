/*
 * Holds the forwarding settings read from the shared Properties: the web listen port, the local
 * cache size, and the receiver's ip and port.
 */
package com.pellevel.das.opc.cfg;

import java.util.Properties;

/**
 * description: 数据转发配置(web 监听端口、本地缓存大小、接收端地址)
 */
public class DataDest {

	private int listenAddress;
	private int cachesize;
	private String ip;
	private int port;

	/**
	 * Package-private, so code in this package, such as OpcDasConfig.load, builds it from the same
	 * Properties as DataSource. Each value is trimmed, and a non-numeric number makes the
	 * constructor throw NumberFormatException.
	 */
	DataDest(Properties p) {
		listenAddress = Integer.parseInt(p.getProperty("datadest.listenAddress", "8080").trim());
		cachesize = Integer.parseInt(p.getProperty("datadest.cachesize", "0").trim());
		ip = p.getProperty("datadest.ip", "127.0.0.1").trim();
		port = Integer.parseInt(p.getProperty("datadest.port", "9000").trim());
	}

	/**
	 * web 页面的监听端口
	 */
	public int getListenAddress() {
		return listenAddress;
	}

	/**
	 * 本地缓存大小, MB; 0 为不缓存
	 */
	public int getCachesize() {
		return cachesize;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
