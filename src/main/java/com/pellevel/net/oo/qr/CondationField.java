/*
 * Base for a query condition on one field, holding the field name and an operator code that
 * callers set.
 */
package com.pellevel.net.oo.qr;

abstract class CondationField extends Condation {
	String fieldName;
	int operate;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setOperate(int operate) {
		this.operate = operate;
	}
}
