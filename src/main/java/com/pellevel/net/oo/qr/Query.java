/*
 * Filters a list of blocks by an optional condition and sorts the result by an optional
 * Compositor. The result is a new Vector, so exec leaves the input list unchanged, and a null
 * input gives null.
 */
package com.pellevel.net.oo.qr;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPException;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class Query<Type extends OPBlock> {
	Condation condation;
	Compositor<Type> order;
	public List<Type> exec(List<Type> blocks) {
		List<Type> result=null;
		if(blocks!=null){
			if(condation!=null){
				result=new Vector<Type>();
				for(Type block:blocks){
					try {
						if(condation.validate(block))
							result.add(block);
					} catch (OPException ex) {
						// A block whose condition throws is dropped after its stack trace is
						// printed, and filtering continues.
						ex.printStackTrace();
					}
				}
			}else
				result=new Vector<Type>(blocks);
			
			if(order!=null)
				Collections.sort(result, order);
		}
		return result;
	}
	public Condation getCondation() {
		return condation;
	}
	public void setCondation(Condation condation) {
		this.condation = condation;
	}
	public Compositor<Type> getOrder() {
		return order;
	}
	public void setOrder(Compositor<Type> order) {
		this.order = order;
	}
}
