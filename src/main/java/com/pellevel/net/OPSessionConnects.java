/*
 * Extends the pool with a background daemon thread that keeps dynamic data fresh for recently
 * requested point names and keeps an estimate of the server clock. Session connections add names
 * to requestPointNames and reset their counters in requestPointNamesLifeCyc. On each loop the
 * thread ages those counters, drops expired names, clears the response cache and refills it with
 * one fetch for all live names. It then sleeps out the rest of a one-second period.
 */
package com.pellevel.net;

import com.pellevel.net.log.OPLogger;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.utils.UUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OPSessionConnects extends OPPooledConnects {

	private int MaxPointDynamicAge = 5;
	/**
	 * This is the full lifetime given to a tracked name. With 5, a name that is not requested
	 * again is dropped on the fifth refresh cycle, about five seconds later.
	 */
	final Integer MaxPointDynamicAgeInteger = new Integer(MaxPointDynamicAge);
	final HashSet<String> requestPointNames = new HashSet<String>();
	final ConcurrentMap<String, Integer> requestPointNamesLifeCyc = new ConcurrentHashMap<String, Integer>();
	ConcurrentMap<String, OPDynamicData> responsePointDynamicDatas = new ConcurrentHashMap<String, OPDynamicData>();
	long serverTime = 0L;

	OPSessionConnects(final String ip, final int port, final String user, final String password) {
		super(ip, port, user, password);
		// 刷新线程不让 JVM 留着
		requestPointDynamicThread.setDaemon(true);
		// The thread starts inside the constructor, so refreshing begins as soon as the object is
		// built.
		requestPointDynamicThread.start();
	}


	@Override
	public IOPConnect createConnect(final SocketIO socket) {
		final OPSessionConnect connect = new OPSessionConnect();
		return super.createConnect(connect, socket);
	}

	private Thread requestPointDynamicThread = new Thread(new Runnable() {

		private IOPConnect connect = null;
		private int count = 0;

		private void initConnect() {
			// Uses a plain OPPooledConnect, so the thread's own fetches skip the cache and go
			// straight to the server.
			connect = createConnect(new OPPooledConnect(), socketPool.getSocketIO());
		}

		@Override
		public void run() {

			initConnect();
			while (true) {
				final long start = System.currentTimeMillis();
				final HashSet<String> points = requestPointNames;
				if (points == null || points.size() > 0) {
					final String[] requestNames;
					synchronized (points) {
						final HashSet<String> deadPointNames = new HashSet<String>();
						synchronized (requestPointNamesLifeCyc) {
							for (final String pn : points) {
								int value = requestPointNamesLifeCyc.get(pn);
								// Counts each name down once per cycle; for example, a value of 1
								// reaches 0 here, so the name leaves both the map and the set.
								if (--value <= 0) {
									requestPointNamesLifeCyc.remove(pn);
									deadPointNames.add(pn);
								} else {
									requestPointNamesLifeCyc.put(pn, value);
								}
							}
						}
						if (!deadPointNames.isEmpty()) {
							points.removeAll(deadPointNames);
						}
						if (points.size() <= 0) {
							continue;
						}
						requestNames = points.toArray(new String[points.size()]);
					}
					if (connect != null) {
						try {
							synchronized (responsePointDynamicDatas) {
								// The cache is rebuilt only from the live names, so entries for
								// names dropped above disappear at this step.
								responsePointDynamicDatas.clear();
								Map<String, OPDynamicData> map = connect.getPointDynamicDatas(requestNames);
								UUtils.putAll(responsePointDynamicDatas, map);
								map = null;
							}
						} catch (final IOException e) {
							OPLogger.error(e);
							// On an I/O failure the connection is removed from the pool and set to
							// null; reconnecting then waits for the counter below.
							closeConnect(connect);
							connect = null;
							System.gc();
						}
					} else {
						// With no connection, a new one is tried only after more than 60 passes,
						// which is on the 62nd pass, roughly a minute at one pass per second.
						if (count++ > 60) {
							initConnect();
							count = 0;
						}
					}
				}
				threadRefreshServerTime(start, points);
			}
		}
	});

	private void threadRefreshServerTime(final long start, final HashSet<String> points) {
		try {
			final long cost = System.currentTimeMillis() - start;
			// Pads each cycle to one second. Work that took 300 ms sleeps 700 ms and adds 1000 ms
			// to the clock. Work that took 995 ms leaves 5 ms, under the 10 ms floor, so there is
			// no sleep and 995 is added.
			final long sleepTime = 1000 - cost;
			if (sleepTime > 10) {
				Thread.sleep(sleepTime);
				refreshServerTime(1000);
			} else {
				refreshServerTime(cost);
			}
		} catch (final InterruptedException e) {
			OPLogger.error(e);
		}
	}

	private void refreshServerTime(final long elapsed) {
		// A server time of zero means none has been read yet, so nothing is advanced until a
		// session connection stores one.
		if (serverTime != 0L) {
			serverTime += elapsed;
		}
	}
}
