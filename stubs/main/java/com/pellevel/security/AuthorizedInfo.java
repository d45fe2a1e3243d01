/*
 * Stand-in for the maker's licence library (com.pellevel.security), which cannot be had here.
 * It only holds what its callers set; see AuthorityProxy.
 */
package com.pellevel.security;

public class AuthorizedInfo {
	private String product;
	private String attributes;
	private String user;
	private String password;

	public void setProduct(String product) {
		this.product = product;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
