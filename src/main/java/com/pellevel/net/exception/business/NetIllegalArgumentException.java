/*
 * Names a rejected argument; the extra message follows the period directly.
 */
package com.pellevel.net.exception.business;

public class NetIllegalArgumentException extends BusinessException {
	public NetIllegalArgumentException(String arg,String message) {
		super("Argument:"+arg+" is illegal."+message);
	}
}
