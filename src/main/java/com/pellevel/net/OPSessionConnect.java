/*
 * Adds a short-lived cache to point dynamic-data reads, shared through the owning
 * OPSessionConnects. Names that are already tracked and cached are answered from the cache. The
 * rest are fetched in one server call and merged into the cache. Every requested name is then
 * tracked with its lifetime reset, so the owner's refresh thread keeps its data current. setSocket
 * must run first, because it stores the owner that every other method uses.
 */
package com.pellevel.net;

import com.pellevel.net.exception.io.UsersException;
import com.pellevel.net.pool.SocketIO;
import com.pellevel.net.utils.UUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentMap;

public class OPSessionConnect extends OPPooledConnect {

	private OPSessionConnects connects;

	@Override
	public void setSocket(final OPPooledConnects connects, final SocketIO socketIO) throws IOException, UsersException {
		super.setSocket(connects, socketIO);
		// The owner must be an OPSessionConnects; any other pool type makes this cast fail.
		this.connects = (OPSessionConnects) connects;
	}

	@Override
	public long getServerTime() throws IOException {
		try {
			final long time = super.getServerTime();
			// Stores the server time on the owner, whose refresh thread then advances it once per
			// cycle.
			connects.serverTime = time;
			return time;
		} catch (final IOException e) {
			throw e;
		}
	}

	public synchronized Map<String, OPDynamicData> getPointDynamicDatas(final String[] pointNames) throws IOException {
		final List<String> requestNames = Arrays.asList(pointNames);
		final ConcurrentMap<String, OPDynamicData> datas = connects.responsePointDynamicDatas;
		final Map<String, OPDynamicData> retMap = new HashMap<String, OPDynamicData>(pointNames.length);
		final List<String> otherPointNames = new Vector<String>();
		// Example: for a request of A and B where A is tracked and cached, A comes from the cache
		// and only B goes to the server; with an empty cache every name is sent.
		if (datas == null || datas.isEmpty()) {
			otherPointNames.addAll(requestNames);
		} else {
			synchronized (connects.requestPointNames) {
				for (final String key : requestNames) {
					final OPDynamicData data = datas.get(key);
					if (connects.requestPointNames.contains(key) && data != null) {// 优先从map里面取数据
						retMap.put(key, data);
					} else {
						otherPointNames.add(key);
					}
				}
			}
		}

		if (otherPointNames.size() > 0) {
			final String[] names = new String[otherPointNames.size()];
			otherPointNames.toArray(names);
			final Map<String, OPDynamicData> otherPointData = super.getPointDynamicDatas(names);
			synchronized (connects.responsePointDynamicDatas) {
				UUtils.putAll(connects.responsePointDynamicDatas, otherPointData);
			}
			for (final Map.Entry<String, OPDynamicData> entry : otherPointData.entrySet()) {
				retMap.put(entry.getKey(), entry.getValue());
			}
		}
		// Locks are taken in the same order as the refresh thread, the names set first and then
		// the lifetime map. Every requested name gets the full age again, including one served
		// from the cache.
		synchronized (connects.requestPointNames) {
			connects.requestPointNames.addAll(requestNames);
			synchronized (connects.requestPointNamesLifeCyc) {
				for (final String name : pointNames) {
					connects.requestPointNamesLifeCyc.put(name, connects.MaxPointDynamicAgeInteger);
				}
			}
		}
		return retMap;
	}

}
