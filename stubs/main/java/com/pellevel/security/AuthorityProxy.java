/*
 * Stand-in for the maker's licence library (com.pellevel.security), which cannot be had here.
 * It always refuses: no key, file, setting or date makes check or login pass.
 */
package com.pellevel.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AuthorityProxy {

	// 0 为授权通过; 这里总是拒绝
	public static int check(String licenseFilePath, AuthorizedInfo info) {
		return -1;
	}

	// 登录服务器的 ACL; 这里总是拒绝
	public static int login(DataInputStream in, DataOutputStream out, AuthorizedInfo info) {
		return -1;
	}
}
