/*
 * Keeps a pool of socket connections to a single host, stored in a concurrent map from each
 * SocketIO to its status: busy (1) while a caller holds it, or 3 once it is handed back and can be
 * reused. Callers must run initialize before getSocketIO. getSocketIO looks for a reusable socket
 * starting at a random position, and opens a new one only when none is free and the pool is below
 * maxConn. createSocket waits 10 s after a failed connect before it tries again, and it empties
 * the pool when a connect fails. PooledSocketIO.close calls checkIn to set the socket back to
 * status 3.
 */
package com.pellevel.net.pool;

import com.pellevel.net.log.OPLogger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public class OPSocketPool {

	// 状态分类
	public static final int SOCKET_STATUS_BUSY = 1; // 繁忙
	/**
	 * Only checkIn sets this status, when a busy socket is handed back, and getSocketIO hands out
	 * sockets only from this status.
	 */
	public static final int SOCKET_STATUS_ACTIVE = 3; // 为激活的连接

	// 随机数类
	public static final Random random = new Random();

	// 存储连接及其状态
	private ConcurrentMap<SocketIO, Integer> sockets;

	/**
	 * Value is in milliseconds. createSocket compares it with the time since the last failed
	 * connect.
	 */
	private long MAX_RETRY_DELAY = 10 * 1000;// 错误重试间隔，10s

	// 设置socket超时时间，单位毫秒
	private int socketReadTO = 30 * 1000;

	// 连接超时
	private int socketConnectTO = 10 * 1000;

	/**
	 * Passed, together with both timeouts, to the constructor of each new PooledSocketIO.
	 */
	private boolean noDelay = true;

	// 连接死亡时间
	private long hostDeadTime = 0;

	// 初始化标志位
	private boolean initialized = false;

	// 用于多线程访问时锁定pool
	private final ReentrantLock initDeadLock = new ReentrantLock();

	// 连接加锁
	private final ReentrantLock hostDeadLock = new ReentrantLock();

	// 目标地址+端口
	private String host;

	// 最小连接数
	private int minConn = 2;

	// 最大连接数量
	private int maxConn = 5;

	// 最大连接数量限制
	private static int maxCountGuard = 100;

	public OPSocketPool(String host) {
		this.host = host;
	}

	public OPSocketPool(String ip, int port) {
		// The pool stores one "ip:port" string; for example "db" and 9000 become "db:9000".
		this.host = ip + ":" + port;
	}

	/**
	 * 初始化连接池map,并设置初始化标示
	 */
	public void initialize() {

		// 初始化检查

		if (initialized && sockets != null) {
			OPLogger.error("++++ trying to initialize an already initialized pool",
					new InstantiationException());
			return;
		}

		// 多线程安全处理
		initDeadLock.lock();
		// The first check skips the lock in the common case. The check is made again under the
		// lock because another thread may have initialized the pool between the two checks. Until
		// this method runs, sockets stays null.
		try {
			if (initialized && sockets != null) {
				OPLogger.error("++++ trying to initialize an already initialized pool",
						new InstantiationException());
				return;
			}
			// 初始化连接池
			sockets = new ConcurrentHashMap<SocketIO, Integer>();
			// 设初始化标志位
			initialized = true;
		} finally {
			initDeadLock.unlock();
		}
	}

	/**
	 * 返回连接池中一个空闲链接
	 * 
	 * @return
	 */
	public SocketIO getSocketIO() {

		// 初始化检查
		if (!initialized) {
			// Callers get null rather than an exception, so they must check the result.
			OPLogger.error("attempting to get SockIO from uninitialized pool!",
					new InstantiationException());
			return null;
		}

		Map<SocketIO, Integer> aSockets = sockets;

		// 查出所有空闲链接
		if (aSockets != null && !aSockets.isEmpty()) {
			// nextInt can be negative, so the remainder can be too, and its sign is flipped. For
			// example, -7 % 5 is -2, which becomes a start of 2.
			int start = random.nextInt() % aSockets.size();
			if (start < 0) {
				start *= -1;
			}
			int count = 0;
			// The first pass skips start entries and tests the rest. When it ends, count equals
			// start.
			Iterator<SocketIO> i = aSockets.keySet().iterator();

			while (i.hasNext()) {
				if (count < start) {
					i.next();
					count++;
				} else {
					SocketIO socket = i.next();
					if (socket != null && isFreeSocket(socket, aSockets)) {
						socket.setNewCreate(false);
						return socket;
					}
				}
			}
			// The second pass tests the first count entries, which the first pass skipped. With 5
			// sockets and a start of 3, the first pass tests entries 3 and 4, and this pass tests
			// 0, 1 and 2.
			Iterator<SocketIO> i1 = aSockets.keySet().iterator();
			while (i1.hasNext()) {
				if (count > 0) {
					SocketIO socket = i1.next();
					if (socket == null) {
						count--;
						continue;
					}
					if (isFreeSocket(socket, aSockets)) {
						socket.setNewCreate(false);
						return socket;
					} else {
						count--;
						continue;
					}
				} else {
					break;
				}
			}
		}
		// 如果没有找到空闲连接，且未到最大连接数，则创建一个
		synchronized (this) {
			// Under this lock, the size check and the insert happen as one step, so concurrent
			// callers cannot together push the pool past maxConn. The method returns null when the
			// pool is full.
			if (sockets.size() >= maxConn) {
				return null;
			}
			SocketIO csocket = createSocket();
			if (csocket != null) {
				// The new socket goes in already busy, so no other caller can claim it. newCreate
				// set to true tells the caller the socket is new, not reused.
				addSocketToPool(csocket, SOCKET_STATUS_BUSY);// 放入pool并设置忙标志
				csocket.setNewCreate(true);
			}
			return csocket;
		}
	}

	/**
	 * 判断连接是否空闲，空闲则将其标记为忙
	 * 
	 * @param socket
	 * @param socketMap
	 * @return
	 */
	private boolean isFreeSocket(SocketIO socket, Map<SocketIO, Integer> socketMap) {
		if (socket != null && socket.isConnected()) {

			Integer socketInfo = socketMap.get(socket);

			// A missing status means the entry was removed after the caller read the key, so the
			// socket is closed again and is not handed out.
			if (null == socketInfo) {
				removeSocketInPool(socket);
				return false;
			}
			// 能进到这里一定是存在pool连接池中的，因为是从pool中得到的
			if (socketInfo == OPSocketPool.SOCKET_STATUS_ACTIVE) {
				// replace claims the socket atomically. If another thread already changed the
				// status, replace fails and this socket counts as not free.
				if (!replaceSocketToPool(socket, OPSocketPool.SOCKET_STATUS_ACTIVE,
						OPSocketPool.SOCKET_STATUS_BUSY))
					return false;
				return true;
			}
		} else {
			// Sockets that are no longer connected are removed and closed right away.
			removeSocketInPool(socket);
		}
		return false;
	}

	public void removeSocketInPool(SocketIO socket) {
		// 多线程安全处理
		initDeadLock.lock();
		try {
			// Removal and close run under initDeadLock. Any exception from either step is ignored.
			sockets.remove(socket);
			socket.trueClose();
			socket = null;
		} catch (Exception ex) {

		} finally {
			initDeadLock.unlock();
		}
	}

	private boolean replaceSocketToPool(SocketIO socket, Integer oldValue, Integer newValue) {
		// Returns true only if the current status equals oldValue. This is what checkIn and
		// isFreeSocket rely on when several threads race.
		return sockets.replace(socket, oldValue, newValue);
	}

	private void addSocketToPool(SocketIO socket, Integer newValue) {
		// 多线程安全处理
		initDeadLock.lock();
		try {
			sockets.put(socket, newValue);
		} catch (Exception ex) {

		} finally {
			initDeadLock.unlock();
		}
	}

	/**
	 * 创建新的连接
	 * 
	 * @return
	 */
	protected synchronized SocketIO createSocket() {

		SocketIO socket = null;

		/**
		 * 容错机制，若上次连接失败， 在10秒内不做尝试
		 */

		hostDeadLock.lock();
		// For example, after a failure at 1000 ms, a call at 9000 ms is 8000 ms later, which is
		// within 10000, so null is returned without trying to connect. A call at 12000 ms goes on.
		long currentTime = System.currentTimeMillis();
		try {
			if (hostDeadTime != 0) {
				if ((currentTime - hostDeadTime) <= MAX_RETRY_DELAY) {
					return null;
				}
			}
		} finally {
			hostDeadLock.unlock();
		}

		try {

			// The constructor may throw, or it may return a socket that is not connected. Both
			// cases end with socket set to null.
			socket = new PooledSocketIO(this, host, socketReadTO, socketConnectTO, noDelay);

			if (!socket.isConnected()) {
				OPLogger.error("++++ failed to get SockIO obj for: " + host
						+ " -- new socket is not connected", new IOException());
				socket.trueClose();
				socket = null;
			}
		} catch (Exception ex) {
			OPLogger.error("++++ failed to get SockIO obj for: " + host, ex);
			if (null != socket) {
				if (sockets.containsKey(socket)) {
					sockets.remove(socket);
				}
				socket = null;
			}
		}

		// 刷新错误时间
		hostDeadLock.lock();
		try {
			// A failed connect records the time and closes every pooled socket, busy ones
			// included. A successful connect resets the time to 0, so the next call can connect at
			// once.
			if (socket == null) {
				hostDeadTime = System.currentTimeMillis();
				clearFromPool();
			} else {
				hostDeadTime = 0;
			}
		} finally {
			hostDeadLock.unlock();
		}

		return socket;
	}

	/**
	 * 清空连接池
	 */
	public void clearFromPool() {
		// 多线程安全处理
		initDeadLock.lock();
		try {
			// The iterator of a ConcurrentHashMap allows removal while it loops. clear then drops
			// any entries that are left.
			Set<SocketIO> keys = sockets.keySet(); // 获得所有的key;
			for (SocketIO socket : keys) {
				sockets.remove(socket);// 删除
				socket.trueClose();// 关闭
				socket = null;
			}
			sockets.clear();
		} catch (Exception ex) {

		} finally {
			initDeadLock.unlock();
		}
	}

	public int getSocketsSize() {
		return sockets.size();
	}

	public int getSocketsActiveSize() {
		int count = 0;
		// Counts the sockets in status 3, which are waiting to be reused.
		for (Integer socketStatus : sockets.values()) {
			if (socketStatus.intValue() == SOCKET_STATUS_ACTIVE) {
				count++;
			}
		}

		return count;
	}

	/**
	 * 将使用完的连接连接归还的pool
	 * 
	 * @param socket
	 */
	void checkIn(SocketIO socket) {

		// 判断连接是否存在pool中，没有则不处理
		if (sockets.containsKey(socket)) {
			// 判断连接状态 不为忙,也不处理
			if (sockets.get(socket) == SOCKET_STATUS_BUSY) {

				// Only a busy socket that is in the pool changes to status 3. Unknown sockets and
				// sockets already in status 3 are left as they are.
				replaceSocketToPool(socket, SOCKET_STATUS_BUSY,
						SOCKET_STATUS_ACTIVE);
			}
		}
	}

	/**
	 * 获取连接池的初始化状态
	 * 
	 * @return
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * 保持连接活跃的扩展点，默认不做处理
	 */
	protected void keepSocketActive(SocketIO socket) {

	}

	// 最小连接数
	public int getMinConn() {
		return minConn;
	}

	public void setMinConn(int minConn) {
		// When either value is over 100, minConn becomes 100. Otherwise minConn is capped at
		// maxConn; with maxConn 5, setMinConn(8) stores 5.
		if ((this.maxConn > maxCountGuard) || minConn > maxCountGuard) {
			this.minConn = maxCountGuard;
		} else {
			this.minConn = (minConn > this.maxConn) ? this.maxConn : minConn;
		}
	}

	// 最大连接数
	public int getMaxConn() {
		return this.maxConn;
	}

	public void setMaxConn(int maxConn) {
		// Values over 100 are capped to 100 and a message is printed. Otherwise maxConn is raised
		// to at least minConn; with minConn 2, setMaxConn(1) stores 2.
		if ((maxConn > maxCountGuard) || (this.minConn > maxCountGuard)) {
			System.err.println("最大连接数量不允许超过" + maxCountGuard);
			this.maxConn = maxCountGuard;
		} else {

			this.maxConn = (maxConn < this.minConn) ? this.minConn : maxConn;
		}
	}

	public String getUsage() {
		StringBuilder result = new StringBuilder();

		int total = 0, busy = 0, active = 0;

		// The size and the statuses are read at different moments, so under concurrent use busy +
		// active may differ from total.
		total += sockets.size();
		for (Iterator<Integer> iter = sockets.values().iterator(); iter.hasNext();) {
			int value = iter.next().intValue();
			if (value == SOCKET_STATUS_BUSY) {
				busy++;
			}

			if (value == SOCKET_STATUS_ACTIVE) {
				active++;
			}
		}

		// Builds a text such as "SockIOPool  :  total socket: 3 , busy socket: 1 , active socket:
		// 2".
		result.append("SockIOPool ").append(" : ").append(" total socket: ").append(total)
				.append(" , busy socket: ").append(busy).append(" , active socket: ")
				.append(active);

		return result.toString();
	}
}
