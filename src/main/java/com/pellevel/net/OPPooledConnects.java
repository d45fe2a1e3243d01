/*
 * Owns a socket pool for one host and port and hands out connections built on pooled sockets.
 * getConnect takes a socket, and createConnect wraps it; a reused socket is first checked with a
 * server-time call before it is returned. freeConnect and closeConnect end a connection's use,
 * either by closing the socket wrapper or by removing the socket from the pool. Host, port, user
 * and password come from the Jackson creator. The pool and metadata fields are transient, so Java
 * serialization leaves them out.
 */
package com.pellevel.net;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.pool.OPSocketPool;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.IOException;

/**
 * 连接池
 *
 *
 */
public class OPPooledConnects implements IOPPooledConnects {

	transient Boolean hasACL = null;
	/**
	 * 数据库元数据
	 */
	transient OPDataBaseMetaData metaData;

	/**
	 * 连接池
	 */
	protected transient OPSocketPool socketPool = null;
	/**
	 * host
	 */
	private String ip;
	/**
	 * port
	 */
	private int port;
	/**
	 * user
	 */
	private String user;
	/**
	 * password
	 */
	private String password;

	@JsonCreator
	OPPooledConnects(@JsonProperty(value = "host") final String ip, @JsonProperty(value = "port") final int port,
			@JsonProperty(value = "user") final String user, @JsonProperty(value = "password") final String password) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
		// The pool is created and initialized inside the constructor, so building this object,
		// including through Jackson, already starts the pool for that address.
		socketPool = new OPSocketPool(ip, port);
		socketPool.initialize();

	}

	/**
	 * 获得连接
	 *
	 * @return IOPConnect IOPConnect
	 */
	@JsonIgnore
	@Override
	public IOPConnect getConnect() {

		int socketsSize = socketPool.getSocketsSize();

		// Refuses with a message and a null result only when the pool holds more sockets than its
		// maximum; a count equal to the maximum still proceeds.
		if (socketsSize > socketPool.getMaxConn()) {
			System.err.println("连接池最大设置为" + socketPool.getMaxConn() + ",当前连接池数量" + socketsSize + ",请重新设置大小");
			return null;
		}
		SocketIO socket = socketPool.getSocketIO();
		// A null from the pool is passed back as null, so callers must check the result.
		if (socket == null) {
			return null;
		}
		return createConnect(socket);
	}

	/**
	 * @param socket socket
	 * @return 连接对象
	 */
	@JsonIgnore
	@Override
	public IOPConnect createConnect(final SocketIO socket) {
		final OPPooledConnect connect = new OPPooledConnect();
		return createConnect(connect, socket);
	}

	@JsonIgnore
	protected IOPConnect createConnect(final OPPooledConnect connect, final SocketIO socket) {
		try {
			connect.setSocket(this, socket);
			// A freshly created socket is returned without a probe; only sockets coming back from
			// the pool are tested.
			final boolean isNew = socket.isNewCreate();
			if (isNew) {
				return connect;
			}
			try {
				// A reused socket counts as live only if the server time it reports is above zero;
				// zero or a negative value is handled like an I/O failure.
				final long dateTime = connect.getServerTime();
				if (dateTime > 0) {
					return connect;
				} else {
					throw new IOException(" connect openplant error ");
				}
			} catch (final Exception e) {
				System.out.println(" ThreadName: " + Thread.currentThread().getName() + "\t" + e.getMessage());
				OPLogger.error(e);
				// The dead socket is dropped from the pool and getConnect runs again, which can
				// repeat until a socket passes or the pool yields null.
				closeConnect(connect);
				return getConnect();
			}
		} catch (final Exception e) {
			OPLogger.error(e);
			// An exception while attaching the socket, for example from setSocket, drops the
			// connection and returns null without any retry.
			closeConnect(connect);
			return null;
		}
	}

	/**
	 * 释放连接
	 *
	 * @param connect IOPConnect
	 */
	@JsonIgnore
	@Override
	public void freeConnect(IOPConnect connect) {
		final int socketsSize = socketPool.getSocketsSize();
		final int activeSize = socketPool.getSocketsActiveSize();
		// Removes the socket when the pool is over its maximum or more sockets are active than the
		// minimum; otherwise it only closes the socket wrapper instead of removing it from the
		// pool.
		if (socketsSize > socketPool.getMaxConn() || activeSize > socketPool.getMinConn()) {
			closeConnect(connect);
		} else {
			connect.getSocketIO().close();
			connect.finalize();
			connect = null;
		}

	}

	/**
	 * @param connect IOPConnect
	 */
	@JsonIgnore
	@Override
	public void closeConnect(IOPConnect connect) {
		socketPool.removeSocketInPool(connect.getSocketIO());
		connect.finalize();
		connect = null;

	}

	/**
	 * 关闭所有连接
	 */
	@JsonIgnore
	@Override
	public void closeAll() {
		socketPool.clearFromPool();
	}

	@JsonIgnore
	@Override
	public String getUsage() {
		return socketPool.getUsage();
	}

	/**
	 * 获取数据库元数据
	 *
	 * @return metaData
	 */
	@JsonIgnore
	public OPDataBaseMetaData getOPMetaData() {
		return metaData;
	}

	/**
	 * 获取连接池 最小连接数
	 *
	 * @return min
	 */
	@JsonIgnore
	@Override
	public int getMinConn() {
		return socketPool.getMinConn();
	}

	/**
	 * 设置连接池 最小连接数
	 *
	 * @param MinConn 最小连接数
	 */
	@JsonIgnore
	@Override
	public void setMinConn(final int MinConn) {
		socketPool.setMinConn(MinConn);
	}

	/**
	 * 获取 连接池 连接池最大连接数
	 *
	 * @return max
	 */
	@JsonIgnore
	@Override
	public int getMaxConn() {
		return socketPool.getMaxConn();
	}

	/**
	 * 设置连接池 最大连接数
	 *
	 * @param maxConn 最大连接数
	 */
	@JsonIgnore
	@Override
	public void setMaxConn(final int maxConn) {
		socketPool.setMaxConn(maxConn);
	}

	/**
	 * @return host
	 */
	@Override
	public String getHost() {
		return ip;
	}

	/**
	 * @return port
	 */
	@Override
	public int getPort() {
		return port;
	}

	/**
	 * @return user
	 */
	@Override
	public String getUser() {
		return user;
	}

	/**
	 * @return password
	 */
	@Override
	public String getPassword() {
		return password;
	}

	@JsonIgnore
	@Override
	public String toString() {
		return this.getClass() + "----" + "\n" + "infos host:" + ip + ",port:" + port + ",user:" + user;
	}

}
