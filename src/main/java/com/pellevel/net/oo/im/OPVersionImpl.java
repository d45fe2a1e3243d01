/*
 * Holds a four-part version of reserve, major, minor and revisor, read from a stream, and compares
 * it against another version.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.OPVersion;

import java.io.DataInputStream;
import java.io.IOException;

public class OPVersionImpl implements OPVersion{			
	private int reserve;
	private int major, minor;	
	private int revisor;//校订版	
	
	public int getMajor() {
		return major;
	}
	public void setMajor(int major) {
		this.major = major;
	}
	public int getMinor() {
		return minor;
	}
	public void setMinor(int minor) {
		this.minor = minor;
	}		
	
	public int getReserve() {
		return reserve;
	}
	public void setReserve(int reserve) {
		this.reserve = reserve;
	}
	public int getRevisor() {
		return revisor;
	}
	public void setRevisor(int revisor) {
		this.revisor = revisor;
	}
	/**
	 * True when this version is at least v, comparing major, then minor, then revisor; reserve is
	 * ignored. 2.0.0 against 1.9.9 gives true, and 1.2.3 against 1.2.4 gives false.
	 */
	public boolean isCompatibility(OPVersion v){
		if(this.major > v.getMajor()){
			return true;
		}else if(this.major == v.getMajor()){
			if(this.minor > v.getMinor()){
				return true;
			}else if(this.minor == v.getMinor()){
				if(this.revisor >= v.getRevisor()){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}		
	}
	
	/**
	 * Reads four signed bytes in the same order toString prints them, so a stored byte of 0xFF
	 * becomes -1.
	 */
	public void read(DataInputStream in) throws IOException{
		this.reserve = in.readByte();
		this.major = in.readByte();
		this.minor = in.readByte();
		this.revisor = in.readByte();
	}
	
	public String toString(){
		return this.reserve + "." + this.major + "." + this.minor + "." + this.revisor;
	}
}
