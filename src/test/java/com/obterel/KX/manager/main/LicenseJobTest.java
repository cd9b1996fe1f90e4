package com.obterel.KX.manager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import org.junit.Test;

public class LicenseJobTest {
	/**
	 * The full edition finds no USB key (the key service stand-in has none), says so, keeps looking
	 * and shows no licence; the lite edition is licensed by its own code.
	 */
	@Test
	public void fullEditionFindsNoKeyAndLiteIsLicensed() throws Exception {
		RunningManager full = new RunningManager(new String[0]).start();
		try {
			Thread.sleep(2500);
			assertEquals("", full.get("/ws/system/globalSettings").get("resp").get("GlobalSettings").get("licenseInfo").getTextValue());
			assertTrue(full.log().contains("Cannot find the KE authentication key."));
		} finally {
			full.close();
		}
		RunningManager lite = new RunningManager(new String[0]).lite().start();
		try {
			assertEquals("11111111;;9999;9999", lite.get("/ws/system/globalSettings").get("resp").get("GlobalSettings").get("licenseInfo").getTextValue());
		} finally {
			lite.close();
		}
	}
}
