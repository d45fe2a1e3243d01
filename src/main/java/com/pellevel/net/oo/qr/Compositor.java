/*
 * Orders OPBlock objects by the value each returns for fieldName, in that value's natural order. A
 * tie is passed to subOrder, which can chain further, so fields sort in priority order. A null or
 * non-Comparable value makes compare throw a RuntimeException, which aborts the sort.
 */
package com.pellevel.net.oo.qr;

import com.pellevel.net.oo.OPBlock;

import java.util.Comparator;

public class Compositor<Type extends OPBlock> implements Comparator<Type> {
	boolean desc=false;
	String fieldName;
	Compositor<Type> subOrder;

	public int compare(Type o1, Type o2) {
		int result=0;
		Object v1=o1.getValue(fieldName);
		Object v2=o2.getValue(fieldName);
		if(v1 instanceof Comparable && v2 instanceof Comparable){
			Comparable c1,c2;
			// Descending order swaps the operands instead of negating the result.
			if(desc){
				c1=(Comparable)v2;
				c2=(Comparable)v1;
			}else{
				c1=(Comparable)v1;
				c2=(Comparable)v2;
			}
			result=c1.compareTo(c2);
			if(result==0 && subOrder!=null){
				return subOrder.compare(o1, o2);
			}
		}else
			throw new RuntimeException("不支持的对比类型:"+(v1==null?null:v1.getClass())+","+(v2==null?null:v2.getClass()));
		return result;
	}
	
	public boolean isDesc() {
		return desc;
	}
	public void setDesc(boolean desc) {
		this.desc = desc;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public Compositor<Type> getSubOrder() {
		return subOrder;
	}
	public void setSubOrder(Compositor<Type> subOrder) {
		this.subOrder = subOrder;
	}

}
