/*
 * Reads and writes the standard fields of a data record, TM for time, AS for status and AV for the
 * analog value, on top of the block's typed accessors. getValueString adds derived names that are
 * not stored fields, such as AV_N, AS_HEX, AS_BIN and STATUS.*, and falls back to the block's
 * formatting for the rest. putValue stores dates as whole epoch seconds, which the TM getters
 * multiply back by 1000.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPData;
import com.pellevel.net.oo.OPStatus;

import java.text.DecimalFormat;
import java.util.Date;

public class OPDataImpl
	extends OPBlockImpl
	implements OPData
{
	@Override
	public Date getDateTime()
	{
		return this.getValueDate("TM");
	}

	@Override
	public OPStatus getStatus()
	{
		OPStatusImpl opStatus = new OPStatusImpl();
		
		// AS is read as an Integer and narrowed to short; a missing or non-numeric AS makes
		// getValueInt return null and this line throw.
		short statusValue = this.getValueInt("AS").shortValue();
		opStatus.setValue(statusValue);

		return opStatus;
	}

	@Override
	public Double getValue()
	{
		return this.getValueDouble("AV");
	}
	
	@Override
	public void setValue(Double v) {
		this.putValue("AV", v);
	}
	
	@Override
	public void setDateTime(Date d) {
		this.putValue("TM",d);
	}
	@Override
	public void setStatus(OPStatus status) {
		this.putValue("AS",status.getValue());
	}
	
	@Override
	public String getValueString(String fieldName)
	{
		if(fieldName.equalsIgnoreCase("AV"))
		{
			Double dv = this.getValue();
			DecimalFormat df = Configurations.getInstance().getDecimalFormater();
			// A missing AV prints as zero in the configured decimal format, never as empty text.
			if(dv == null)
			{
				dv = 0D;
			}
			return df.format(dv);
		}
		else if(fieldName.equalsIgnoreCase("AV_N"))
		{
			OPStatus status = this.getStatus();
			// A timed-out status prints "n/a" in place of the value.
			if(status.isTimeout())
			{
				return "n/a";
			}
			return this.getValueString("AV");
		}
		else if(fieldName.equalsIgnoreCase("AS_HEX"))
		{
			short as = this.getStatus().getValue();
			// A negative short sign-extends to eight hex digits, so keeping the last four turns -1
			// ("ffffffff") into "FFFFH".
			String hexString = Integer.toHexString(as);
			if(hexString.length() > 4)
			{
				hexString = hexString.substring(hexString.length()-4);
			}
			return hexString.toUpperCase() + "H";
		}
		else if(fieldName.equalsIgnoreCase("AS_BIN"))
		{
			int as = this.getStatus().getValue().shortValue();
			// Also sign-extended for negatives, then cut or zero-padded to 16 bits and grouped in
			// fours: 5 gives "0000 0000 0000 0101".
			String bitStr = Integer.toBinaryString(as);
			if(bitStr.length() > 16)
			{
				bitStr = bitStr.substring(bitStr.length() - 16);
			}
			while(bitStr.length() < 16)
			{
				bitStr = "0" + bitStr;
			}
			return bitStr.substring(0,4) + " " + bitStr.substring(4,8) 
					  + " " + bitStr.substring(8,12) + " " + bitStr.substring(12);
		}
		else if(fieldName.startsWith("STATUS."))
		{
			fieldName = fieldName.substring("STATUS.".length());
			OPStatus status = this.getStatus();
			if("ALARM".equals(fieldName))
			{
				if(status.isAlarm())
				{
					return "Yes";
				}
				else
				{
					return "No";
				}
			}
			else if("ALMACK".equals(fieldName))
			{
				if(status.isAlarmAck())
				{
					return "Yes";
				}
				else
				{
					return "No";
				}
			}
			else if("ALMCHK".equals(fieldName))
			{
				if(status.isAlarmCheck())
				{
					return "Yes";
				}
				else
				{
					return "No";
				}
			}
			else if("QUAL".equals(fieldName))
			{
				return status.getQuality();
			}
			else if("SCAN".equals(fieldName))
			{
				if(status.isScan())
				{
					return "Yes";
				}
				else
				{
					return "No";
				}
			}

			// Any STATUS suffix not matched above falls back to the quality text.
			return status.getQuality();
		}
		return super.getValueString(fieldName);
	}
	
	@Override
	public void putValue(String fieldName, Object value) {
		if(value instanceof Date)
		{
			Date date = (Date)value;
			// Milliseconds are divided down to whole seconds and cast to int, so sub-second parts
			// are dropped.
			value = (int)(date.getTime() / 1000);
		}
		super.putValue(fieldName, value);
	}
}
