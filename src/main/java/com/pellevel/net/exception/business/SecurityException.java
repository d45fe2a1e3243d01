/*
 * Business exception carrying free text; shares its simple name with java.lang.SecurityException.
 */
package com.pellevel.net.exception.business;

public class SecurityException extends BusinessException {

	public SecurityException(String text) {
		super(text);
	}
}
