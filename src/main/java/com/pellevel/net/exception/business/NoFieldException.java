/*
 * Reports that a named field was not found on a named point.
 */
package com.pellevel.net.exception.business;

public class NoFieldException extends BusinessException {
	public NoFieldException(String pointName, String fieldName) {
		super("PointName:" + pointName + " ,field:" + fieldName
				+ " is not found.");
	}
}
