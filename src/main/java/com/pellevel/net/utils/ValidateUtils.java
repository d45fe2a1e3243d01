/*
 * Accepts a point name only if it has no '.'; null throws NullPointerException.
 */
package com.pellevel.net.utils;

public class ValidateUtils {

	/**
	 * 全局名为 DB.NODE.POINT, 单个名称不能含 '.'
	 */
	public static boolean isPointNameLegal(String name) {
		return name.indexOf('.') < 0;
	}
}
