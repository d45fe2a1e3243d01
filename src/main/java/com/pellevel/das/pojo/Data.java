/*
 * Carries one sampled value with its key, value string, quality, point name, time and type.
 * Setters fill it, and toString renders it as a JSON object.
 */
package com.pellevel.das.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * description: 采集到的一条数据(key值、属性值、品质、点名、时间、类型), toString 为 JSON 格式
 */
public class Data<T> {

	private T key;
	private String AV;
	private short AS;
	private String PN;
	private Date TM;
	private String RT;

	public void setKey(T key) {
		this.key = key;
	}

	public void setAV(String AV) {
		this.AV = AV;
	}

	public void setAS(short AS) {
		this.AS = AS;
	}

	public short getAS() {
		return AS;
	}

	public void setPN(String PN) {
		this.PN = PN;
	}

	public void setTM(Date TM) {
		this.TM = TM;
	}

	public void setRT(String RT) {
		this.RT = RT;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		json.put("key", key);
		json.put("PN", PN);
		json.put("AV", AV);
		json.put("AS", AS);
		// A new SimpleDateFormat is built on each call, since that class is not thread-safe. The
		// time is written in the JVM default zone, to the second.
		json.put("TM", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TM));
		// A null RT is stored as JSONObject.NULL so the key is still written, because putting
		// plain null removes the key.
		json.put("RT", RT == null ? JSONObject.NULL : RT);
		return json.toString();
	}
}
