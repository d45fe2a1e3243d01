/*
 * Mutable counters of point quality (bad, good, timed-out and total), each set by callers.
 */
package com.pellevel.das.pojo;

/**
 * description: 测点品质统计(差、好、超时、总数)
 */
public class PointStatus {

	private int bad;
	private int good;
	private int timeout;
	/**
	 * Set on its own; nothing here keeps total equal to the sum of the other three.
	 */
	private int total;

	public int getBad() {
		return bad;
	}

	public void setBad(int bad) {
		this.bad = bad;
	}

	public int getGood() {
		return good;
	}

	public void setGood(int good) {
		this.good = good;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
