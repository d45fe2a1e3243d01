/*
 * Bundles an object name, a field name and a raw byte value set by the constructor, keeping the
 * caller's array reference.
 */
package com.pellevel.net;

/**
 * 批量修改代理类
 * 
 *
 */
class BlockUpdateDelegate{
	private String objectName;
	private String fieldName;
	private byte[] fieldValue;
	
	public BlockUpdateDelegate( String objectName,String fieldName,byte[] fieldValue){
		this.objectName=objectName;
		this.fieldName=fieldName;
		this.fieldValue=fieldValue;
	}
	
	
}
