package com.obterel.KX.manager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import device.DeviceStandIn;

import org.junit.Test;

public class LicenseJobTest {
	/**
	 * The full edition (the default build) finds no USB key (the key service stand-in has none),
	 * says so, shows no licence and reads no device traffic: a device's handshake gets no answer
	 * and the device is never listed. The lite edition is licensed by its own code.
	 */
	@Test
	public void fullEditionFindsNoKeyAndReadsNoDeviceTrafficLiteIsLicensed() throws Exception {
		RunningManager full = new RunningManager().start();
		DeviceStandIn tx = new DeviceStandIn("--type=tx", "--id=0000000000000009", "--ip=127.0.0.9");
		try {
			tx.start();
			assertFalse(tx.awaitHandshake(8000));
			assertEquals(0, full.get("/ws/devices/unmanaged").get("resp").get("TXs").size());
			assertEquals("", full.get("/ws/system/globalSettings").get("resp").get("GlobalSettings").get("licenseInfo").getTextValue());
			assertTrue(full.log().contains("Cannot find the KE authentication key."));
		} finally {
			tx.stop();
			full.close();
		}
		RunningManager lite = new RunningManager().lite().start();
		try {
			assertEquals("11111111;;9999;9999", lite.get("/ws/system/globalSettings").get("resp").get("GlobalSettings").get("licenseInfo").getTextValue());
		} finally {
			lite.close();
		}
	}
}
