/*
 * Carries a point name and a from/to pair of long values for a history delete, and the getters
 * return them unchanged.
 */
package com.pellevel.net;

public class OPHisDeleteDelegate {
	private String pointName;
	private long from;
	private long to;

	public OPHisDeleteDelegate(String pointName, long from, long to){
		this.pointName = pointName;
		this.from = from;
		this.to = to;
	}
	
	public String getPoingName(){
		return this.pointName;
	}
	
	public long getFrom(){
		return this.from;
	}
	
	public long getTo(){
		return this.to;
	}

}
