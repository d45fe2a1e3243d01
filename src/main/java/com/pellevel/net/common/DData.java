/*
 * Serializable real-time sample of time, value and quality, fixed at construction. The value is a
 * boxed Double so it can be null.
 */
package com.pellevel.net.common;

import java.io.Serializable;
import java.util.Date;

/**
 * 实时值: 时间, 值(超时为 null), 质量
 */
public class DData implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date time;
	private Double value;
	private int quality;

	public DData(Date time, Double value, int quality) {
		this.time = time;
		this.value = value;
		this.quality = quality;
	}

	public Date getTime() {
		return time;
	}

	public Double getValue() {
		return value;
	}

	public int getQuality() {
		return quality;
	}
}
