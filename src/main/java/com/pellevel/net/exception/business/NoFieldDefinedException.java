/*
 * Reports a missing field definition, identified by field name and numeric return type.
 */
package com.pellevel.net.exception.business;

public class NoFieldDefinedException extends BusinessException {

	public NoFieldDefinedException(String name, int type) {
		super("FieldName: " + name + " FieldReturnType:" + type
				+ " is not found.");
	}
}
