/*
 * Caches one pooled and one session connection set for each host, port, user and password. Each
 * set is created on first request and the same instance is returned afterwards. Both lookups
 * synchronize on the class, so concurrent first calls cannot create duplicates.
 */
package com.pellevel.net;

import java.util.HashMap;
import java.util.Map;

public class OPConnectsFactory {
	
	private static final Map<String,OPPooledConnects> pooledConnects=new HashMap<String,OPPooledConnects>(1);
	private static final Map<String,OPSessionConnects> sessionConnects=new HashMap<String,OPSessionConnects>(1);
	
	
	/**
	 * Keys take the form host|port|user|pwd. Pooled and session sets live in separate maps, so one
	 * key can hold one of each.
	 */
	private static final String getKey(String ip,int port,String user,String pwd) {
		return ip+"|"+port+"|"+user+"|"+pwd;
	}
	
	public synchronized static OPSessionConnects getSessionConnects( String ip, int port, String user, String pwd ){
		String key=getKey(ip, port, user, pwd);
		OPSessionConnects conns=sessionConnects.get(key);
		if(conns==null) {
			conns=new OPSessionConnects(ip,port,user,pwd);
			sessionConnects.put(key, conns);
		}
		return conns;
	}
	
	public synchronized static OPPooledConnects getPooledConnects( String ip, int port, String user, String pwd ){
		String key=getKey(ip, port, user, pwd);
		OPPooledConnects conns=pooledConnects.get(key);
		if(conns==null) {
			conns=new OPPooledConnects(ip,port,user,pwd);
			pooledConnects.put(key, conns);
		}
		return conns;
	}
}
