/*
 * A SocketIO tied to its OPSocketPool. close hands the socket back to the pool through checkIn,
 * and trueClose is what actually closes the connection.
 */
package com.pellevel.net.pool;

import java.io.IOException;
import java.net.UnknownHostException;

/** 对外提供的唯一的连接类 */
public class PooledSocketIO extends SocketIO {

	private OPSocketPool pool;

	public PooledSocketIO(OPSocketPool pool, String host, int timeout, int connectTimeout,
			boolean noDelay) throws IOException, UnknownHostException {

		super(host, timeout, connectTimeout, noDelay);

		this.pool = pool;
	}

	@Override
	public void trueClose() {
		super.trueClose();
	}

	/**
	 * 改为pool的close
	 */
	@Override
	public void close() {
		// 将连接归还到连接池
		pool.checkIn(this);
	}
}
