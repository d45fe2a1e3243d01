/*
 * Groups business-rule failures; the message gets the base class prefix.
 */
package com.pellevel.net.exception.business;

import com.pellevel.net.exception.NetException;

public class BusinessException extends NetException{
	public BusinessException(String message) {
		super(message);
	}
}
