/*
 * Reports that a point with this ID and name already exists.
 */
package com.pellevel.net.exception.business;

public class DataExistException extends BusinessException {
	public DataExistException(int id, String pn) {
		super("ID:" + id + ", PN:" + pn + " is exist.");
	}

}
