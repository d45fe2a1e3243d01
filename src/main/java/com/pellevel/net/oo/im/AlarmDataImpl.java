/*
 * Wraps an AlarmData record as an OPAlarmData, passing the point ID, the value and the three
 * timestamps straight through and turning the integer alarm status into an OPStatusImpl. setData
 * must be called first, because every getter and toString read the wrapped record.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.AlarmData;
import com.pellevel.net.oo.OPAlarmData;
import com.pellevel.net.oo.OPStatus;

import java.text.DateFormat;
import java.util.Date;

public class AlarmDataImpl implements OPAlarmData {

	AlarmData data;
	
	public Integer getPointID() {
		return data.getPID();
	}

	public Date getT() {
		return data.getDate();
	}
	
	public Date getT1() { 
		return data.getT1();
	};
	
	/*
	 * 信号结束时间
	 */
	public Date getT2() {
		return data.getT2();
	};
	
	/**
	 * 报警状态
	 */
	public OPStatus getStatus() { 
		// The int status is narrowed to a short with shortValue, and a new status object is built
		// on each call.
		Integer as = data.getAlarmStatus();
		OPStatusImpl status = new OPStatusImpl();
		status.setValue(as.shortValue());
		return status;
	};
	/**
	 * 进入报警值（报警触发的值）
	 */
	public Double getValue() { 
		return data.getValue();
	};

	public AlarmData getData() {
		return data;
	}

	public void setData(AlarmData data) {
		this.data = data;
	}
	
	public String toString() {
		String result = super.toString();
		DateFormat df = Configurations.getInstance().getDateTimeFormater();
		result += "\t[PID=" + data.getPID() + ", AS=" + data.getAlarmStatus() 
			+ ", AV=" + data.getValue() 
			+ ", T=" + df.format(data.getDate()) 
			+ ", T1=" + df.format(data.getT1()) + ", T2=" + df.format(data.getT2()) 
			+ "]"; 
		return result;
	}
}
