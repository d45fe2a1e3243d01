/*
 * Serializable value holding a database's id, name and description, set in the constructor and
 * never changed, since there are no setters.
 */
package com.pellevel.net;

import java.io.Serializable;

/**
 * 数据库
 */
public class OPDB implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String des;

	public OPDB(int id, String name, String des) {
		this.id = id;
		this.name = name;
		this.des = des;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDes() {
		return des;
	}
}
