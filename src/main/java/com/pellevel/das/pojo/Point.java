/*
 * Bean for one point returned by GetJsonPoints. Jackson maps JSON to it through the annotated
 * getters and the setters.
 */
package com.pellevel.das.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * description: GetJsonPoints 返回的测点(ID、属性值、时间、品质)
 */
public class Point {

	private int ID;
	private String AV;
	private String TM;
	private String AS;

	/**
	 * JsonProperty fixes the JSON keys to their upper-case spelling instead of the names Jackson
	 * would derive from the getter names.
	 */
	@JsonProperty("ID")
	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	@JsonProperty("AV")
	public String getAV() {
		return AV;
	}

	public void setAV(String AV) {
		this.AV = AV;
	}

	@JsonProperty("TM")
	public String getTM() {
		return TM;
	}

	public void setTM(String TM) {
		this.TM = TM;
	}

	@JsonProperty("AS")
	public String getAS() {
		return AS;
	}

	public void setAS(String AS) {
		this.AS = AS;
	}
}
