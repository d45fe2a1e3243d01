/*
 * Opens a Jedis client to Redis on the local host at port 6379 with a 100000 ms timeout. The
 * connect call only probes whether Redis is reachable, and the client is disconnected before it is
 * returned.
 */
package com.pellevel.das;

import com.pellevel.log.LoggerFactory;

import java.io.IOException;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class RedisServer {

	private static Logger logger = LoggerFactory
			.getInstance(RedisServer.class);

	public static Jedis getRedis() {
		Jedis jedis = null;
		String host = "127.0.0.1";
		int port = 6379;
		int timeout = 100000;
		try {
			jedis = new Jedis(host, port, timeout);
			jedis.connect();
		} catch (Exception ex) {
			logger.error(ex);
			// A failed connection is logged and reported to the caller as null.
			return null;
		}
		
		try {
			jedis.disconnect();
		} catch (IOException e) {
			logger.error(e);
		}

		return jedis;

	}

	public static void main(String[] args) {
		String path = Class.class.getResource("/").getPath();
		System.out.println(path);
	}
}
