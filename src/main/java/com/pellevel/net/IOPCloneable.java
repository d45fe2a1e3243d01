/*
 * Declares a time-keyed record that reads itself from a stream and returns a copy without any
 * checked exception.
 */
package com.pellevel.net;

import com.pellevel.net.scheme.OPDataBaseMetaData;

import java.io.DataInputStream;
import java.io.IOException;

public interface IOPCloneable extends Cloneable{
	public long getKey() ;
	public void read( DataInputStream in,OPDataBaseMetaData metaData,int templateID ,boolean isMs) throws IOException ;
	public IOPCloneable clone() ;
}
