/*
 * Compares the date read from a block's fieldName field with compareDate as epoch milliseconds, so
 * EQUALS holds only for the same millisecond. fieldName and operate are inherited; any code
 * outside 0-4, such as AND or OR, raises OPException.
 */
package com.pellevel.net.oo.qr;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPException;

import java.util.Date;

class CondationDate extends CondationField {
	Date compareDate;
	@Override
	public boolean validate(OPBlock block) throws OPException {
		Date value=block.getValueDate(fieldName);
		switch (operate) {
		case Condation.GREATE_THAN:
			return value.getTime()>compareDate.getTime();
		case Condation.LESS_THAN:
			return value.getTime()<compareDate.getTime();
		case Condation.GREATE_EQUAL_THAN:
			return value.getTime()>=compareDate.getTime();
		case Condation.EQUALS:
			return value.getTime()==compareDate.getTime();
		case Condation.LESS_EQUAL_THAN:
			return value.getTime()<=compareDate.getTime();
		default:
			throw new OPException("unsupport compare operate '"+operate+"'.");
		}
	}
	public Date getCompareDate() {
		return compareDate;
	}
	public void setCompareDate(Date compareDate) {
		this.compareDate = compareDate;
	}
}
