/*
 * A node whose field values live directly in a memory-mapped buffer instead of a byte array. Byte
 * 0 is the deleted flag, where 1 means deleted, and the field bytes start at offset 1. Reads and
 * writes look the field up in fieldTemp and go through OPObjectUtilsMM.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.exception.business.NoFieldException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPSchemeField;

import java.nio.MappedByteBuffer;

/**
 * @class public class DBNodeImplMM
 * @extends DBNodeImpl  
 *
 * @comment 
 *    字段值直接读写映射内存文件中的一个区域，第0字节为删除标志
 */
public class DBNodeImplMM extends DBNodeImpl {
	
	MappedByteBuffer mbb;
	
	@Override
	public Object getValue(String fieldName) {
		// An unknown field name is logged as a NoFieldException carrying the PN value and yields
		// null; putValue likewise logs it and writes nothing.
		OPSchemeField field = fieldTemp.get(fieldName);
		if(field == null) {
			OPLogger.error(new NoFieldException((String) getFieldValue("PN"), fieldName));
			return null;
		}
		return OPObjectUtilsMM.getValue(field, mbb, charsetName);
	}
	
	@Override
	public void putValue(String fieldName, Object value) {
		OPSchemeField field = fieldTemp.get(fieldName);
		if(field == null) {
			OPLogger.error(new NoFieldException((String) getFieldValue("PN"), fieldName));
			return;
		}
		OPObjectUtilsMM.putValue(field, mbb, value);
	}
	
	public MappedByteBuffer getMappedByteBuffer() {
		return mbb;
	}
	public void setMappedByteBuffer(MappedByteBuffer mappedByteBuffer) {
		this.mbb = mappedByteBuffer;
	}

	public boolean isDeleted() {
		byte byt = mbb.get(0);
		return byt == 1;
	}

	public void setDeleted(boolean deleted) {
		if(deleted) {
			mbb.put(0, (byte) 1);
		} else {
			mbb.put(0, (byte) 0);
		}
	}

	@Override
	public byte[] getBytes() {
		// Copies getTotalLength bytes starting at offset 1 and moves the buffer's position as it
		// reads; setBytes also writes from offset 1.
		int length = getFieldTemp().getTotalLength();
		byte[] result = new byte[length];
		mbb.position(1); //去掉0字节
		mbb.get(result);
		return result;
	}

	@Override
	public void setBytes(byte[] bytes) {
		mbb.position(1); //去掉0字节
		mbb.put(bytes);
	}
}
