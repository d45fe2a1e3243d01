/*
 * Decodes one alarm record from a byte buffer and exposes its point ID, point type, status flags,
 * value and three timestamps. The constructor picks a layout by buffer length, reads the timestamp
 * block, then reads the point block after it. The isAlarm, isLevel2, isHeigh and isLow checks each
 * test one bit of alarmStatus through isOn.
 */
package com.pellevel.net;

import com.pellevel.net.utils.ReaderUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 报警数据
 *
 */
public  class AlarmData implements Serializable
{   
	private static final long serialVersionUID = -4272693036057942854L;

	private Date date;
	 private int pID; //点id
	 
	    private byte pType; //点类型
	    private int alarmStatus;
	    private double value; 
	    private long alarmTime;
	    private long eventChangeTime;

	    
	    

	    /**
	     * A 24-byte buffer holds three whole-second timestamps at offsets 0, 4 and 8, with the
	     * point block at 12. Any other length is read as three seconds-as-double values at 0, 8
	     * and 16, with the point block at 24.
	     */
	    public AlarmData(byte[] buffer)
	    {
	    	int index=0;
	        if (buffer.length == 24)
	        {
	            // Multiplying by 1000L keeps the seconds-to-milliseconds product in long
	            // arithmetic.
	            date=new Date(ReaderUtils.signedLong(buffer, 0)*1000L);
	            alarmTime = ReaderUtils.signedLong(buffer, 4) * 1000L;
	            this.eventChangeTime = ReaderUtils.signedLong(buffer, 8) * 1000L;
	          
	  
	          
	            index = 12;
	        }
	        else
	        {
	         
	        	
	            // Fractional seconds are kept here: 1.5 becomes 1500 ms before the cast truncates.
	            date=new Date(((long)(ReaderUtils.signedDouble(buffer, 0)*1000)));
	            alarmTime = (long)(ReaderUtils.signedDouble(buffer, 8) * 1000);
	            this.eventChangeTime = (long)(ReaderUtils.signedDouble(buffer, 16) * 1000);
	      

	            index = 24;
	        }
	        // The point block holds the ID at index, the type in the low four bits of index+4, the
	        // unsigned status at index+6 and the value at index+8.
	        pID=ReaderUtils.signedLong(buffer, index);
	        pType = (byte)(buffer[index + 4] & 0x0f);
	        alarmStatus=ReaderUtils.unSignedShort(buffer,  index + 6);
	        // Types other than 0 to 4 leave value at 0.0. Type 1 takes bit 0 of the status and
	        // reads no further bytes.
	        switch (pType)
	        {
	            case 0:
	                value=ReaderUtils.signedFloat(buffer, index + 8);
	                break;
	            case 1:
	                value = alarmStatus & 0x1;
	                break;
	            case 2:
	               value=ReaderUtils.signedShort(buffer, index + 8);
	                break;
	            case 3:
	                value=ReaderUtils.signedLong(buffer, index + 8);
	                break;
	            case 4:
	             value=ReaderUtils.signedFloat(buffer, index + 8);
	                    break;
	        }
	       
	    }   
	    
		/**
		 * @return the state
		 */
		public int getAlarmStatus() {
			return alarmStatus;
		}
		
		
		
		/**
		 * @param state the state to set
		 */
		public void setAlarmStatus(int state) {
			this.alarmStatus = state;
		}


	
	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}


	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	/**
	 * @return the pID
	 */
	public int getPID() {
		return pID;
	}
	/**
	 * @param id the pID to set
	 */
	public void setPID(int id) {
		pID = id;
	}
	   
	/**
	 * @return the value
	 */
	public double getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(double value) {
		this.value = value;
	}
	
	
	
	/**
	 * getT1 reads the same alarmTime field as getAlarmTime, and getT2 matches getEventChangeTime.
	 * Each call returns a new Date.
	 */
	public Date getT1() {
		return new Date(alarmTime);
	}


	/**
	 * A null Date throws NullPointerException here, and also in setT2, setAlarmTime and
	 * setEventChangeTime.
	 */
	public void setT1(Date t1) {
		this.alarmTime = t1.getTime();
	}
	public Date getT2() {
		return new Date(eventChangeTime);
	}


	public void setT2(Date t2) {
		this.eventChangeTime=t2.getTime();
	}

	public String toString(){
		return getDate().toString();
	}
	
	public boolean isAlarm(){
		return isOn(7);
	}
	
	public boolean isLevel2(){
		return isOn(4);
	}
	
	public boolean isHeigh(){
		return isOn(3);
	}
	
	public boolean isLow(){
		return isOn(2);
	}
	

	/**
	 * Shift binds tighter than &, so this tests bit num. For status 0x0084, bits 7 and 2 are set,
	 * so isAlarm and isLow return true.
	 */
	private boolean isOn(int num){
		short status=(short)getAlarmStatus();
		return (status >> num & 0x01) == 1;
	}

	/**
	 * @return the alarmTime
	 */
	public Date getAlarmTime() {
		return new Date(alarmTime);
	}

	/**
	 * @param dt the alarmTime to set
	 */
	public void setAlarmTime(Date dt) {
		this.alarmTime = dt.getTime();
	}

	/**
	 * @return the eventChangeTime
	 */
	public Date getEventChangeTime() {
		return new Date(eventChangeTime);
	}

	/**
	 * @param dt the eventChangeTime to set
	 */
	public void setEventChangeTime(Date dt) {
		this.eventChangeTime = dt.getTime();
	}
}
