/*
 * Combines two conditions with AND or OR on the same block. AND skips the second condition when
 * the first fails, while OR always evaluates both. Any other operate value throws OPException, but
 * only after the first condition has run, and exceptions from either child pass up unchanged.
 */
package com.pellevel.net.oo.qr;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPException;

class CondationLogic extends Condation {
	Condation filterCondation1;
	Condation filterCondation2;
	int operate;
	
	@Override
	public boolean validate(OPBlock block) throws OPException {
		boolean v1=filterCondation1.validate(block);
		switch (operate) {
		case Condation.AND:
			if(!v1)
				//false && x=false
				return false;
			else{
				boolean v2=filterCondation2.validate(block);
				return v1 && v2;
			}
		case Condation.OR:
			boolean v2=filterCondation2.validate(block);
			return v1 || v2;
		default:
			throw new OPException("logic compare just support AND, OR .");
		}
	}
	public Condation getFilterCondation1() {
		return filterCondation1;
	}
	public void setFilterCondation1(Condation filterCondation1) {
		this.filterCondation1 = filterCondation1;
	}
	public Condation getFilterCondation2() {
		return filterCondation2;
	}
	public void setFilterCondation2(Condation filterCondation2) {
		this.filterCondation2 = filterCondation2;
	}
	public int getOperate() {
		return operate;
	}
	public void setOperate(int operate) {
		this.operate = operate;
	}
}
