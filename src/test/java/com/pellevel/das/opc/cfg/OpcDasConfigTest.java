/*
 * Loads a deployment with the ".PV" subfix and checks how the point table is indexed. getPointList
 * holds the CSV header row plus five points. The name list, id map and RT map are keyed by the
 * full OPC item id, including the ".PV" suffix.
 */
package com.pellevel.das.opc.cfg;

import static org.junit.Assert.assertEquals;

import com.pellevel.das.DasApp;

import java.util.Arrays;

import org.junit.Test;

public class OpcDasConfigTest {

	@Test
	public void pointsAreKeyedByOpcItemId() throws Exception {
		DasApp.create("datasource.subfix=.PV");
		OpcDasConfig config = OpcDasConfig.load();
		OpcDasConfig.readCSV();
		// A second read must replace the table rather than append to it, so the sizes stay at 6
		// and 5.
		OpcDasConfig.readCSV();
		assertEquals(Arrays.asList("ID", "PN", "RT", "ED"), config.getPointList().get(0));
		assertEquals(6, config.getPointList().size());
		assertEquals(5, config.getPointNameList().size());
		String tag3 = "Channel1.Device1.Tag3.PV";
		assertEquals(tag3, config.getPointNameList().get(2));
		assertEquals(Integer.valueOf(3), config.getPointIdMap().get(tag3));
		assertEquals("I2", config.getRTMap().get(tag3));
		assertEquals(8080, config.getDataDest().getListenAddress());
		assertEquals(1000, config.getDataSource().getDelay());
	}
}
