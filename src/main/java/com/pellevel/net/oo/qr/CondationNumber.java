/*
 * Compares a block's field, read as a double, with compareValue using operator codes 0-4. A null
 * compareValue makes every block pass without reading the field, and any other operator code
 * throws OPException.
 */
package com.pellevel.net.oo.qr;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPException;

class CondationNumber extends CondationField {
	Double compareValue;

	@Override
	public boolean validate(OPBlock block) throws OPException {
		if(compareValue==null)
			return true;
		double value=block.getValueDouble(fieldName);
		switch (operate) {
		case Condation.GREATE_THAN:
			return value>compareValue;
		case Condation.LESS_THAN:
			return value<compareValue;
		case Condation.GREATE_EQUAL_THAN:
			return value>=compareValue;
		case Condation.EQUALS:
			// Unboxes explicitly so that two primitive doubles are compared.
			return value==compareValue.doubleValue();
		case Condation.LESS_EQUAL_THAN:
			return value<=compareValue;
		default:
			throw new OPException("unsupport number compare operate '"+operate+"'.");
		}
	}

	public Double getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(Double compareValue) {
		this.compareValue = compareValue;
	}
}
