/*
 * Wraps a 16-bit status word and reads or sets named flags and a two-bit quality inside it. Bit 2
 * is low alarm, 3 high alarm, 4 alarm2, 5 alarm check, 7 alarm, 8 and 9 quality, 11 scan, 13 alarm
 * ack and 15 timeout.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPStatus;

public class OPStatusImpl implements OPStatus {

	Short value = 0;
	/**
	 * Timeout takes precedence over the quality bits; otherwise bits 8 and 9 give 0 to 3, so a
	 * value of 0x0200 yields 2, "Poor".
	 */
	public String getQuality() {
		if(isTimeout()){
			return "Timeout";
		}		
		
		int i = (getValue() & 0x300) >> 8;		
		switch(i){
		case 0:
			return "Good";
		case 1:
			return "Fair";
		case 2:
			return "Poor";
		case 3:
			return "Bad";
		default:
			return "n/a";
		}			
	}

	public Short getValue() {
		return this.value;
	}

	public Boolean isAlarmAck() {
		return this.isOn(13);					
	}

	public Boolean isAlarmCheck() {		
		return this.isOn(5);
	}

	public Boolean isAlarmLow() {
		return this.isOn(2);				
	}

	public Boolean isTimeout() {
		return this.isOn(15);
	}

	public Boolean isAlarm() {		
		return this.isOn(7);
	}

	public Boolean isAlarm2() {
		return this.isOn(4);		
	}

	public Boolean isAlarmHigh() {
		return this.isOn(3);
	}

	public void setAlarmAck(boolean b) {
		if(b){
			this.setOn(13);
		}else{
			this.setOff(13);
		}
	}

	public void setAlarmCheck(boolean b) {
		if(b){
			this.setOn(5);
		}else{
			this.setOff(5);
		}
	}

	public void setAlarmHigh(boolean b) {
		if(b){
			this.setOn(3);
		}else{
			this.setOff(3);
		}
	}

	public void setAlarmLow(boolean b) {		
		if(b){
			this.setOn(2);
		}else{
			this.setOff(2);
		}
	}

	/**
	 * Bad sets both quality bits (3), Fair only bit 8 (1), Poor only bit 9 (2), and Good clears
	 * both. Timeout sets bit 15 and leaves the quality bits as they are; any other string,
	 * compared ignoring case, changes nothing.
	 */
	public void setQuality(String q) {
		if(q.equalsIgnoreCase("Timeout")) {
			this.setOn(15);
		}else if(q.equalsIgnoreCase("Bad")){
			this.setOn(8);
			this.setOn(9);
		}else if(q.equalsIgnoreCase("Fair")){
			this.setOn(8);
			this.setOff(9);
		}else if(q.equalsIgnoreCase("Poor")){
			this.setOff(8);
			this.setOn(9);
		}else if(q.equalsIgnoreCase("Good")){
			this.setOff(8);
			this.setOff(9);
		}
	}

	public void setTimeout(boolean b) {
		if(b){
			this.setOn(15);
		}else{
			this.setOff(15);
		}
	}

	public void setValue(short v) {
		this.value = v;
	}

	public void setAlarm2(boolean b) {
		if(b){
			this.setOn(4);
		}else{
			this.setOff(4);
		}
	}
	
	public String toString(){
		return this.getValue() + "";
	}
	
	/**
	 * Works for bit 15 too: the negative short is sign-extended on the shift, but masking with 1
	 * still reads the single bit.
	 */
	protected boolean isOn(int bit){
		if(((this.getValue() >> bit) & 1) == 1){
			return true;
		} else {
			return false;
		}
	}
	
	protected void setOn(int bit){
		// For bit 15 the cast turns 32768 into the sign bit, so the stored value becomes negative.
		short newValue = (short)((1 << bit) | this.getValue());
		
		this.setValue(newValue);
	}
	
	protected void setOff(int bit){
		// Subtracts only when the bit is set, which clears it without borrowing from higher bits.
		if(this.isOn(bit)){
			short newValue = (short)(this.getValue() - (1 << bit));
			
			this.setValue(newValue);			
		}
	}

	public Boolean isScan() {
		return this.isOn(11);
	}

	public void setScan(boolean b) {
		if(b){
			this.setOn(11);			
		}else{
			this.setOff(11);
		}
	}

}
