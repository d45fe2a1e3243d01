/*
 * Base of the filter conditions that validate tests against an OPBlock, with factory methods that
 * build the package-private subclasses. Comparison codes 0-4 serve number and date conditions, and
 * codes 6 and 7 serve logic conditions that join two others. Nesting createCondationLogic calls
 * builds a condition tree.
 */
package com.pellevel.net.oo.qr;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPException;

public abstract class Condation {
	public static final int GREATE_THAN=0;
	public static final int LESS_THAN=1;
	public static final int GREATE_EQUAL_THAN=2;
	public static final int EQUALS=3;
	public static final int LESS_EQUAL_THAN=4;
	public static final int AND=6;
	public static final int OR=7;
	
	abstract boolean validate(OPBlock block) throws OPException;
	
	public static Condation createCondationStringByKeyWords(String fieldName, String keyWords){
		CondationStringByKeyWords fcs=new CondationStringByKeyWords();
		fcs.setFieldName(fieldName);
		fcs.setKeyWordsExpression(keyWords);
		return fcs;
	}
	public static Condation createCondationNumber(String fieldName, int compareOperate, Double beCompareValue){
		CondationNumber fcn=new CondationNumber();
		fcn.setFieldName(fieldName);
		fcn.setOperate(compareOperate);
		fcn.setCompareValue(beCompareValue);
		return fcn;
	}
	/**
	 * The Integer is widened to double, and a null stays null; a number condition with a null
	 * value passes every block.
	 */
	public static Condation createCondationNumber(String fieldName, int compareOperate, Integer beCompareValue){
		CondationNumber fcn=new CondationNumber();
		fcn.setFieldName(fieldName);
		fcn.setOperate(compareOperate);
		if(beCompareValue!=null)
			fcn.setCompareValue(beCompareValue.doubleValue());
		else
			fcn.setCompareValue(null);
		return fcn;
	}
	public static Condation createCondationLogic(Condation fc1, int logicOperate, Condation fc2){
		CondationLogic fcl=new CondationLogic();
		fcl.setFilterCondation1(fc1);
		fcl.setFilterCondation2(fc2);
		fcl.setOperate(logicOperate);
		return fcl;
	}
}
