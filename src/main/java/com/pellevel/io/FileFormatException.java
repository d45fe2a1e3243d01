/*
 * Checked error for a malformed import file, carrying the row number.
 */
package com.pellevel.io;

public class FileFormatException extends Exception{

	public FileFormatException(int row,String reason) {
		super("Error row: "+row+" ,wrong is: "+reason); 
	}
}
