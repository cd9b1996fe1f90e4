package com.obterel.KX.manager.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obterel.KX.manager.RunningManager;

import device.DeviceStandIn;

import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;

/**
 * What the device job tests share: device stand-ins started on their own loopback addresses, and
 * waiting for what the manager and the devices do on their own time.
 */
public final class DeviceJobSupport {
	private DeviceJobSupport() {
	}

	public static DeviceStandIn standIn(String... options) throws Exception {
		DeviceStandIn d = new DeviceStandIn(options);
		d.start();
		return d;
	}

	/** on a time-out the failure shows the manager's log, which is gone once the test class ends */
	public static void await(RunningManager manager, String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting: " + what + "\nthe manager's log:\n" + manager.log());
			}
			Thread.sleep(100);
		}
	}

	/** the entry with this id in the array resp.key of a reply, or null */
	static JsonNode entry(JsonNode reply, String key, String id) {
		for (JsonNode n : reply.get("resp").get(key)) {
			if (n.get("id").getTextValue().equals(id)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Takes a listed unmanaged device under management and waits until it runs in mode 1 and the
	 * manager has read that back.
	 */
	public static void manage(RunningManager manager, String kind, String id, DeviceStandIn d) throws Exception {
		String key = kind.toUpperCase() + "s";
		try {
			await(manager, id + " listed", () -> entry(manager.get("/ws/devices/unmanaged"), key, id) != null);
		} catch (AssertionError e) {
			throw new AssertionError("(handshake answered: " + d.awaitHandshake(0) + ") " + e.getMessage());
		}
		assertEquals(0, manager.post("/ws/devices/" + kind + "s?id=" + id, null).get("ec").getIntValue());
		await(manager, id + " in mode 1", () -> "1".equals(d.getProperty("modeFlag"))
				&& entry(manager.get("/ws/devices/managed"), key, id).get("modeFlag").getIntValue() == 1);
	}
}
