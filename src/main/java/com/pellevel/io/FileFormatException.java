package com.pellevel.io;

public class FileFormatException extends Exception{

	public FileFormatException(int tmp,String reason) {
		super("Error row: "+tmp+" ,wrong is: "+reason); 
	}
}
