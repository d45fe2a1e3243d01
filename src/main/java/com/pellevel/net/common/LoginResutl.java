/*
 * Holds a login result code and, optionally, a client address; the one-argument constructor leaves
 * the address null.
 */
package com.pellevel.net.common;

public class LoginResutl {
	public int ret;
	public String clientAddress;

	public LoginResutl(int ret) {
		this.ret = ret;
	}

	public LoginResutl(int ret, String clientAddress) {
		this.ret = ret;
		this.clientAddress = clientAddress;
	}

}
