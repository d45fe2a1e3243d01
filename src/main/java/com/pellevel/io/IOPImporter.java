/*
 * Contract for loading an import file through a connection.
 */
package com.pellevel.io;

import com.pellevel.net.IOPConnect;

import java.io.File;
import java.io.IOException;

public interface IOPImporter {
	void importData(IOPConnect connect,File file) throws IOException,FileFormatException;
}
