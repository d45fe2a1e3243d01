/*
 * Holds the OPC source settings taken from datasource.* keys. Every string defaults to empty and
 * is trimmed, and only the polling delay is numeric.
 */
package com.pellevel.das.opc.cfg;

import java.util.Properties;

/**
 * description: OPC 数据源配置
 */
public class DataSource {

	private String caption;
	private String add;
	private String domain;
	private String clsid;
	private String user;
	private String password;
	private String prefix;
	private String subfix;
	private int delay;

	/**
	 * Missing keys give empty strings rather than null, so readCSV can concatenate prefix and
	 * subfix with no null checks.
	 */
	DataSource(Properties p) {
		caption = p.getProperty("datasource.caption", "").trim();
		add = p.getProperty("datasource.add", "").trim();
		domain = p.getProperty("datasource.domain", "").trim();
		clsid = p.getProperty("datasource.clsid", "").trim();
		user = p.getProperty("datasource.user", "").trim();
		password = p.getProperty("datasource.password", "").trim();
		prefix = p.getProperty("datasource.prefix", "").trim();
		subfix = p.getProperty("datasource.subfix", "").trim();
		// Defaults to 1000 ms. A value that is not an int makes the constructor throw
		// NumberFormatException, which load does not catch.
		delay = Integer.parseInt(p.getProperty("datasource.delay", "1000").trim());
	}

	public String getCaption() {
		return caption;
	}

	public String getAdd() {
		return add;
	}

	public String getDomain() {
		return domain;
	}

	public String getClsid() {
		return clsid;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSubfix() {
		return subfix;
	}

	/**
	 * 采集周期, 毫秒
	 */
	public int getDelay() {
		return delay;
	}
}
