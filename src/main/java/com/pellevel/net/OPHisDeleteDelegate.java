package com.pellevel.net;

public class OPHisDeleteDelegate {
	private String poingName;
	private long from;
	private long to;

	public OPHisDeleteDelegate(String poingName, long from, long to){
		this.poingName = poingName;
		this.from = from;
		this.to = to;
	}
	
	public String getPoingName(){
		return this.poingName;
	}
	
	public long getFrom(){
		return this.from;
	}
	
	public long getTo(){
		return this.to;
	}

}
