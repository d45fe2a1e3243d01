/*
 * Base checked exception whose message always carries a fixed prefix.
 */
package com.pellevel.net.exception;

public abstract class NetException extends Exception{
	public NetException(String message) {
		super("Magustek Exception:"+message);
	}
}
