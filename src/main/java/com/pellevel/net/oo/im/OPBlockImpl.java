/*
 * Wraps a raw Block as a typed record whose layout comes from a scheme node template held in the
 * inherited fieldTemp. The metadata built from that template maps a field name to its value type,
 * offset and length. Each getter looks up the field's value type and casts or converts the object
 * that getValue returns. setMetadata and setFieldTemplate keep the metadata and fieldTemp in step.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.common.Block;
import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPConnection;
import com.pellevel.net.oo.OPField;
import com.pellevel.net.oo.OPMetadata;
import com.pellevel.net.scheme.OPSchemeField;
import com.pellevel.net.scheme.OPSchemeNodeTemplate;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class OPBlockImpl
	extends Block
	implements OPBlock
{
	OPServerImpl server;
	OPMetadata metadata;
	
	@Override
	public OPMetadata getMetadata()
	{
		// Builds the metadata on first use from the template, so a block that only received a
		// template still resolves fields; with neither set, this returns null.
		if(this.metadata == null && this.fieldTemp != null)
		{
			OPMetadataImpl metadata = new OPMetadataImpl();
			metadata.setTemplate(this.fieldTemp);
			this.metadata = metadata;
		}
		return this.metadata;
	}
	
	public void setMetadata(OPMetadata metadata) {
		this.metadata = metadata;
		// The metadata must be an OPMetadataImpl, or this cast throws ClassCastException; its
		// template becomes this block's fieldTemp.
		OPMetadataImpl impl = (OPMetadataImpl)metadata;
		this.fieldTemp = impl.template;
	}
	
	public void setFieldTemplate(OPSchemeNodeTemplate template) {
		this.fieldTemp = template;
		OPMetadataImpl impl = new OPMetadataImpl();
		impl.setTemplate(this.fieldTemp);
		this.metadata = impl;
	}
	
	public OPConnection getServer() {
		return this.server;
	}
	public void setServer(OPServerImpl server) {
		this.server = server;
	}
	
	/**
	 * Returns early for integer, time and default types, and breaks to the shared result for
	 * float, char and binary; an unknown field name makes getField's result null and fails here.
	 */
	@Override
	public String getValueString(String fieldName)
	{
		String result = "";
		OPMetadata metadata = this.getMetadata();
		OPField field = metadata.getField(fieldName);
		int valueType = field.getValueType();
		switch(valueType)
		{
		// Byte fields are expected to arrive as Integer, not Byte, so a different boxed type would
		// throw ClassCastException.
		case OPField.VALUE_TYPE_BYTE:
			{
				Integer byt = (Integer)this.getValue(fieldName);
				return byt.toString();
			}
		case OPField.VALUE_TYPE_SHORT:
			{
				Number num = (Number)this.getValue(fieldName);
				Short sValue = num.shortValue();
				return sValue.toString();
			}
		case OPField.VALUE_TYPE_INT:
			{
				Number num = (Number)this.getValue(fieldName);
				Integer iValue = num.intValue();
				// Only the fields TM and CT among int fields hold epoch seconds, and they get the
				// date-time format; all other ints print as plain numbers.
				if(fieldName.equalsIgnoreCase("TM") || fieldName.equalsIgnoreCase("CT"))
				{
					// The 1000L literal makes the product a long; 1,700,000,000 seconds times int
					// 1000 would overflow an int.
					Date date = new Date(iValue * 1000L);
					return Configurations.getInstance().getDateTimeFormater().format(date);
				}
				return iValue.toString();
			}
		case OPField.VALUE_TYPE_FLOAT:
			{
				Number num = (Number)this.getValue(fieldName);
				Float fValue = num.floatValue();
				DecimalFormat df = Configurations.getInstance().getDecimalFormater();
				result = df.format(fValue);
			}
			break;
		case OPField.VALUE_TYPE_CHAR:
			result = (String)this.getValue(fieldName);
			break;
		case OPField.VALUE_TYPE_BINARY:
			{
				byte[] bytes = (byte[])this.getValue(fieldName);
				try {
					// Decodes with the metadata's charset; if that charset is unsupported, the
					// trace is printed and the empty starting result is returned.
					result = new String(bytes,metadata.getCharSet());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		// Time fields also hold seconds but use the date-only formatter, unlike the TM/CT int
		// fields above.
		case OPField.VALUE_TYPE_TIME:
			{
				Integer iValue = (Integer)this.getValue(fieldName);
				Date date = new Date(iValue * 1000L);
				DateFormat dateFormat = Configurations.getInstance().getDateFormater();
				return dateFormat.format(date);
			}
		default:
			return this.getValue(fieldName).toString();
		}
		return result;
	}

	/**
	 * Char and binary fields yield null; any cast or lookup failure is rethrown as a
	 * RuntimeException carrying only the message.
	 */
	@Override
	public Double getValueDouble(String fieldName)
	{
		try
		{
			OPMetadata metadata = this.getMetadata();
			OPField field = metadata.getField(fieldName);
	
			int valueType = field.getValueType();
			switch(valueType)
			{
			case OPField.VALUE_TYPE_BYTE:
				{
					Integer iValue = (Integer)this.getValue(fieldName);
					return iValue.doubleValue();
				}
			case OPField.VALUE_TYPE_SHORT:
			case OPField.VALUE_TYPE_INT:
			case OPField.VALUE_TYPE_FLOAT:
				{
					Number value = (Number)this.getValue(fieldName);
					return value.doubleValue();
				}
			case OPField.VALUE_TYPE_TIME:
				{
					Integer iValue = (Integer)this.getValue(fieldName);
					return iValue.doubleValue();
				}
				default:
					return null;
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}

	@Override
	public Integer getValueInt(String fieldName)
	{
		try
		{
			OPMetadata metadata = this.getMetadata();
			OPField field = metadata.getField(fieldName);
	
			int valueType = field.getValueType();
			switch(valueType)
			{
			case OPField.VALUE_TYPE_BYTE:
				{
					return (Integer)this.getValue(fieldName);
				}
			case OPField.VALUE_TYPE_SHORT:
			case OPField.VALUE_TYPE_INT:
			// Float values are truncated toward zero by intValue, so 3.9 gives 3 and -3.9 gives
			// -3.
			case OPField.VALUE_TYPE_FLOAT:
				{
					Number value = (Number)this.getValue(fieldName);
					return value.intValue();
				}
			case OPField.VALUE_TYPE_TIME:
				{
					return (Integer)this.getValue(fieldName);
				}
				default:
					return null;
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	@Override
	public Date getValueDate(String fieldName)
	{
		try
		{
			OPMetadata metadata = this.getMetadata();
			OPField field = metadata.getField(fieldName);
	
			int valueType = field.getValueType();
			switch(valueType)
			{
			// Byte and short break out of the switch to the final return null, so only int and
			// time fields convert to a Date.
			case OPField.VALUE_TYPE_BYTE:
			case OPField.VALUE_TYPE_SHORT:
				break;
			case OPField.VALUE_TYPE_INT:
			case OPField.VALUE_TYPE_TIME:
				{
					Integer iValue = (Integer)this.getValue(fieldName);
					return new Date(iValue * 1000L);
				}
				default:
					return null;
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
		return null;
	}
	@Override
	public Byte getValueByte(String fieldName)
	{
		try
		{
			OPMetadata metadata = this.getMetadata();
			OPField field = metadata.getField(fieldName);
	
			int valueType = field.getValueType();
			switch(valueType)
			{
			// Only byte fields give a value; byteValue keeps the low 8 bits, so 200 becomes -56.
			case OPField.VALUE_TYPE_BYTE:
				{
					Integer iValue = (Integer)this.getValue(fieldName);
					return iValue.byteValue();
				}
			case OPField.VALUE_TYPE_SHORT:
			case OPField.VALUE_TYPE_INT:
			case OPField.VALUE_TYPE_FLOAT:
			case OPField.VALUE_TYPE_TIME:
			default:
				return null;
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex.getMessage());
		}
	}
	/**
	 * Reads the raw slice straight from the block's bytes, whatever the value type; a field at
	 * offset 8 with length 4 copies data[8..11]. A slice past the end of the data makes arraycopy
	 * throw.
	 */
	@Override
	public byte[] getValueBytes(String fieldName)
	{
		OPMetadata metadata = this.getMetadata();
		OPFieldImpl field = (OPFieldImpl)metadata.getField(fieldName);
		OPSchemeField template = field.getTemplate();
		
		int offset = template.getOffset();
		int length = template.getLength();

		byte[] data = this.getBytes();
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}

	@Override
	public String toString() {
		String result = super.toString();
		result += "\t[";
		OPMetadata metadata = this.getMetadata();
		// Without metadata the text ends with an open bracket and no fields.
		if(metadata == null)
		{
			return result;
		}
		List<OPField> fields = metadata.getFields();
		for(OPField field:fields)
		{
			String fieldName = field.getName();
			result += fieldName + "=";
			result += this.getValueString(fieldName);
			result += ",";
		}
		return result += "]";
	}
	
}
