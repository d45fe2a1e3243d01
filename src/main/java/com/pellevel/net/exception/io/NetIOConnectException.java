/*
 * IOException marking a failed connection, message passed through unchanged.
 */
package com.pellevel.net.exception.io;

import java.io.IOException;

public class NetIOConnectException  extends IOException {
	public NetIOConnectException(String message) {
		super(message);
	}
}
