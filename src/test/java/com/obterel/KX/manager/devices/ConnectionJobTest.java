package com.obterel.KX.manager.devices;

import static com.obterel.KX.manager.devices.DeviceJobSupport.await;
import static com.obterel.KX.manager.devices.DeviceJobSupport.manage;
import static com.obterel.KX.manager.devices.DeviceJobSupport.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import device.DeviceStandIn;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Connections of a receiver to a transmitter's target, by REST, by a preset and from the
 * receiver's on-screen display, in the lite edition with a plain device port (--ssl=0).
 */
public class ConnectionJobTest {
	/**
	 * The tests connect the receiver to the target whose id equals the transmitter's.
	 */
	private static final String TX = "0000000000000003", RX = "0000000000000004";
	@ClassRule
	public static final RunningManager manager = new RunningManager("--ssl=0").lite();
	private static DeviceStandIn tx, rx;

	@BeforeClass
	public static void start() throws Exception {
		tx = standIn("--type=tx", "--id=" + TX, "--ip=127.0.0.2", "--ssl=0");
		rx = standIn("--type=rx", "--id=" + RX, "--ip=127.0.0.3", "--ssl=0");
		manage(manager, "tx", TX, tx);
		manage(manager, "rx", RX, rx);
	}

	@AfterClass
	public static void stop() throws Exception {
		tx.stop();
		rx.stop();
	}

	@Test
	public void theReceiverConnectsToTheTargetAndDisconnectsByRest() throws Exception {
		// The listing is polled afterwards rather than read at once, since the connection shows up
		// there only some time after this reply.
		assertEquals(0, manager.get("/ws/devices/rxs/" + RX + "/connect?targetid=" + TX + "&mode=SHARE").get("ec").getIntValue());
		await(manager, "connection listed", () -> manager.get("/ws/connections").get("resp").get("connections").size() == 1);
		JsonNode connection = manager.get("/ws/connections").get("resp").get("connections").get(0);
		// launchId joins the receiver and transmitter ids with an underscore, here
		// 0000000000000004_0000000000000003; username is the user that RunningManager logged in
		// as.
		assertEquals(RX + "_" + TX, connection.get("launchId").getTextValue());
		assertEquals("administrator", connection.get("username").getTextValue());
		assertEquals(Collections.singleton(TX), rx.getConnections().keySet());
		assertEquals(0, manager.get("/ws/devices/rxs/" + RX + "/disconnect").get("ec").getIntValue());
		await(manager, "connection gone", () -> manager.get("/ws/connections").get("resp").get("connections").size() == 0);
		assertTrue(rx.getConnections().isEmpty());
	}

	@Test
	public void aPresetConnectsAndDisconnects() throws Exception {
		String preset = addPreset("desk 7");
		assertEquals(0, manager.get("/ws/devices/presets/" + preset + "/connect").get("ec").getIntValue());
		// A preset connection is checked on the device first, then in the manager's listing.
		await(manager, "receiver connected", () -> rx.getConnections().containsKey(TX));
		await(manager, "connection listed", () -> manager.get("/ws/connections").get("resp").get("connections").size() == 1);
		assertEquals(0, manager.get("/ws/devices/presets/" + preset + "/disconnect").get("ec").getIntValue());
		await(manager, "connection gone", () -> manager.get("/ws/connections").get("resp").get("connections").size() == 0);
		assertTrue(rx.getConnections().isEmpty());
	}

	@Test
	public void aUserLogsInOnTheReceiversDisplayAndMakesRequests() throws Exception {
		String preset = addPreset("desk 8");
		assertEquals(0, rx.login("administrator", "password").rc);
		try {
			assertTrue(rx.targets().values.containsKey(TX));
			assertTrue(rx.presets().values.containsKey(preset));
			assertEquals("15", rx.txPermission(TX, TX).values.get("activePerm"));
			assertEquals(0, rx.setUserPreferences("welcome=0").rc);
			assertEquals(0, rx.connectPreset(preset).rc);
			await(manager, "receiver connected", () -> rx.getConnections().containsKey(TX));
			assertEquals(0, rx.disconnectPreset(preset).rc);
			await(manager, "receiver disconnected", () -> rx.getConnections().isEmpty());
		} finally {
			assertEquals(0, rx.logout().rc);
		}
		// After logout the same request must fail, with any non-zero rc.
		assertNotEquals(0, rx.targets().rc);
	}

	/** a matrix preset (type 1) that maps the receiver to the transmitter's target; returns its id */
	private static String addPreset(String name) throws Exception {
		// The JSON is built by concatenation, so name must not contain quotes or backslashes. It
		// holds type 1 and one item mapping RX to TX, and the new id is read from resp.preset.id.
		JsonNode reply = manager.post("/ws/devices/presets", RunningManager.JSON.readTree("{\"name\":\"" + name
				+ "\",\"type\":1,\"items\":[{\"rxids\":[\"" + RX + "\"],\"targetIds\":[\"" + TX + "\"]}]}"));
		assertEquals(0, reply.get("ec").getIntValue());
		return reply.get("resp").get("preset").get("id").getTextValue();
	}
}
