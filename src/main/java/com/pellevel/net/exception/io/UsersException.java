/*
 * User-related failure, a checked exception built on the prefixed base.
 */
package com.pellevel.net.exception.io;

import com.pellevel.net.exception.NetException;

public class UsersException extends NetException{
	public UsersException(String message) {
		super(message);
	}
}
