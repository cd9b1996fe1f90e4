package com.obterel.KX.manager.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obterel.KX.manager.RunningManager;

import device.DeviceStandIn;

import org.junit.Test;

public class UnlicensedDeviceTest {
	/**
	 * The full edition (the default build) finds no licence key, so it reads no device traffic: a
	 * device's handshake gets no answer and the device is never listed.
	 */
	@Test
	public void theFullEditionWithoutAKeyReadsNoDeviceTraffic() throws Exception {
		RunningManager manager = new RunningManager(new String[0]).start();
		DeviceStandIn tx = new DeviceStandIn("--type=tx", "--id=0000000000000009", "--ip=127.0.0.9");
		try {
			tx.start();
			assertFalse(tx.awaitHandshake(8000));
			assertEquals(0, manager.get("/ws/devices/unmanaged").get("resp").get("TXs").size());
		} finally {
			tx.stop();
			manager.close();
		}
	}
}
