/*
 * IOException for rule violations, message passed through unchanged.
 */
package com.pellevel.net.exception.io;

import java.io.IOException;

public class NetIORuleException extends IOException {
	public NetIORuleException(String message) {
		super(message);
	}
}
