/*
 * A point whose fields are read and written in place in a memory-mapped buffer. Byte 0 is the
 * deleted flag and the fields follow from offset 1. A fixed SIZE_EX-byte slot after the fields
 * holds the calculation expression, replacing the inherited ex field. The buffer therefore needs
 * room for 1 + total field length + SIZE_EX bytes.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.exception.business.NoFieldException;
import com.pellevel.net.log.OPLogger;
import com.pellevel.net.scheme.OPSchemeField;

import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;

/**
 * @class public class DBPointImplMM
 * @extends DBPointImpl  
 *
 * @comment 
 *    字段值直接读写映射内存文件中的一个区域，第0字节为删除标志，
 *    字段之后存放计算表达式
 */
public class DBPointImplMM extends DBPointImpl {
	
	/**
	 * Byte size of the expression slot, which getExpression and setExpression each read or write
	 * whole.
	 */
	public static int SIZE_EX = 1024;
	MappedByteBuffer mbb;
	
	@Override
	public Object getValue(String fieldName) {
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
	
	public byte[] getBytes() {
		int length = getFieldTemp().getTotalLength();
		byte[] result = new byte[length];
		mbb.position(1); //去掉0字节
		mbb.get(result);
		return result;
	}

	public void setBytes(byte[] bytes) {
		mbb.position(1); //去掉0字节
		mbb.put(bytes);
	}
	
	/**
	 * 返回 计算类数据点表达式
	 * @return String expression
	 */
	public String getExpression() {
		String encode = getMetadata().getCharSet();
		int totalLength = getMetadata().getTotalLength();
		// The slot starts just past the flag byte and the fields; for example, a total length of
		// 200 gives position 201.
		int position = totalLength + 1;
		mbb.position(position);
		
		byte[] bytes = new byte[SIZE_EX];
		mbb.get(bytes);
		
		String result = "";
		try {
			result = new String(bytes, encode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// All SIZE_EX bytes are decoded, so trim strips the zero-byte padding left by
		// setExpression; an unsupported charset yields an empty string.
		return result.trim();
	}
	
	public void setExpression(String ex) {
		String charset = getMetadata().getCharSet();
		try {
			byte[] bytes = ex.trim().getBytes(charset);
			// The zeroed frame is written whole, so bytes left by an older, longer expression are
			// cleared; an encoding longer than SIZE_EX is cut to fit.
			byte[] byteFrame = new byte[SIZE_EX];
			int length = bytes.length;
			if(length > SIZE_EX) {
				length = SIZE_EX;
			}
			System.arraycopy(bytes, 0, byteFrame, 0, length);
			
			int totalLength = getMetadata().getTotalLength();
			int position = totalLength + 1;
			mbb.position(position);
			mbb.put(byteFrame);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
