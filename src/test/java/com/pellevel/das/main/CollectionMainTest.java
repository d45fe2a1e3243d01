/*
 * Checks that CollectionMain.main, given an empty license/license.xml, returns without starting
 * the web server: nothing may accept connections on the configured free port.
 */
package com.pellevel.das.main;

import static org.junit.Assert.fail;

import com.pellevel.das.DasApp;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

public class CollectionMainTest {

	@Test
	public void stopsAtLicenceCheck() throws Exception {
		int port = DasApp.freePort();
		// listenAddress holds a port number, as OpcDasConfigTest also reads it.
		File base = DasApp.create("datadest.listenAddress=" + port);
		new File(base, "license").mkdirs();
		new File(base, "license/license.xml").createNewFile();
		CollectionMain.main(new String[0]);
		try {
			new Socket("127.0.0.1", port).close();
			fail("web server started without a licence");
		} catch (IOException e) {
			// not listening
		}
	}
}
