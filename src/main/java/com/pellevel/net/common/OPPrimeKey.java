/*
 * Identifies an object by id, by name or by both. isName only checks for a non-null name, so a
 * name-only key keeps id 0 and an id-only key counts as id-based.
 */
package com.pellevel.net.common;

/**
 * 对象主键: 按名称或按 ID 指定对象
 */

public class OPPrimeKey {

	public static final int DEFAULT_DB_ID = 0;
	public int id;
	public String name;

	/**
	 * 按id构造
	 * 
	 * @param id
	 */
	public OPPrimeKey(int id) {
		this.id = id;
	}

	/**
	 * 按name构造，查询默认DB
	 * 
	 * @param name
	 */
	public OPPrimeKey(String name) {
		this.name = name;
	}

	/**
	 * 按id和name构造
	 * 
	 * @param id
	 * @param name
	 */
	public OPPrimeKey(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * isName
	 * 
	 * @return boolean
	 */
	public boolean isName() {
		// A key built with both an id and a name counts as a name key.
		return (this.name != null);
	}

	/**
	 * 字符串化
	 */
	public String toString() {
		return "[ id:" + id + ",name:" + name + "]";
	}

	/**
	 * 批量构造方法
	 */
	public static final OPPrimeKey[] createOPPrimeKeys(String[] names) {
		// Each output key wraps the element at the same index, and an empty input gives an empty
		// array.
		OPPrimeKey[] keys = new OPPrimeKey[names.length];
		for (int i = 0; i < names.length; i++) {
			keys[i] = new OPPrimeKey(names[i]);
		}
		return keys;

	}

	/**
	 * 批量构造方法
	 */
	public static OPPrimeKey[] createOPPrimeKeys(int[] ids) {
		OPPrimeKey[] keys = new OPPrimeKey[ids.length];
		for (int i = 0; i < ids.length; i++) {
			keys[i] = new OPPrimeKey(ids[i]);
		}
		return keys;

	}

}
