package com.obterel.KX.manager.devices;

import static com.obterel.KX.manager.devices.DeviceJobSupport.await;
import static com.obterel.KX.manager.devices.DeviceJobSupport.entry;
import static com.obterel.KX.manager.devices.DeviceJobSupport.manage;
import static com.obterel.KX.manager.devices.DeviceJobSupport.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obterel.KX.manager.RunningManager;
import com.obterel.KX.manager.main.EC;

import device.DeviceStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Message;
import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The device jobs of the lite edition, started as the README starts it (TLS on the device port),
 * with a transmitter and a receiver stand-in under management.
 */
public class DeviceJobTest {
	private static final String TX = "0000000000000001", RX = "0000000000000002";
	/**
	 * A class rule, so one manager process serves every test, and the lite edition is what
	 * licenses device traffic here.
	 */
	@ClassRule
	public static final RunningManager manager = new RunningManager().lite();
	private static DeviceStandIn tx, rx;

	@BeforeClass
	public static void start() throws Exception {
		tx = standIn("--type=tx", "--id=" + TX, "--ip=127.0.0.2");
		rx = standIn("--type=rx", "--id=" + RX, "--ip=127.0.0.3", "--fw=16777236");
		// manage returns only once the device is listed, taken, in mode 1 and read back as mode 1,
		// so every test starts with both devices managed.
		manage(manager, "tx", TX, tx);
		manage(manager, "rx", RX, rx);
	}

	@AfterClass
	public static void stop() throws Exception {
		tx.stop();
		rx.stop();
	}

	@Test
	public void aScanFindsDevicesThatWaitForIt() throws Exception {
		DeviceStandIn tx2 = standIn("--type=tx", "--id=0000000000000005", "--ip=127.0.0.5", "--wait-scan");
		DeviceStandIn rx2 = standIn("--type=rx", "--id=0000000000000006", "--ip=127.0.0.6", "--wait-scan");
		try {
			Thread.sleep(1000);
			assertNull(entry(manager.get("/ws/devices/unmanaged"), "TXs", "0000000000000005"));
			assertEquals(0, manager.get("/ws/devices/scan?subnet=127.0.0.255").get("ec").getIntValue());
			await(manager, "scanned devices listed", () -> entry(manager.get("/ws/devices/txs/unmanaged"), "TXs", "0000000000000005") != null
					&& entry(manager.get("/ws/devices/rxs/unmanaged"), "RXs", "0000000000000006") != null);
		} finally {
			tx2.stop();
			rx2.stop();
		}
	}

	@Test
	public void aReleasedReceiverIsUnmanagedAndCanBeTakenBack() throws Exception {
		assertEquals(0, manager.delete("/ws/devices/rxs/" + RX).get("ec").getIntValue());
		assertNull(entry(manager.get("/ws/devices/managed"), "RXs", RX));
		// the receiver reports its mode 0, which the manager reads back on its own time; a user
		// takes it back later than that
		await(manager, "receiver in mode 0", () -> "0".equals(rx.getProperty("modeFlag"))
				&& entry(manager.get("/ws/devices/rxs/unmanaged"), "RXs", RX).get("modeFlag").getIntValue() == 0);
		// Taking the receiver back restores the shared state the other tests expect.
		manage(manager, "rx", RX, rx);
	}

	@Test
	public void aTransmitterIsShownAndConfigured() throws Exception {
		assertNotNull(entry(manager.get("/ws/devices/txs"), "TXs", TX));
		assertEquals(192, manager.get("/ws/devices/txs/" + TX + "/status").get("resp").get("status").getIntValue());
		assertEquals(0, manager.put("/ws/devices/txs/" + TX + "/properties?Description=rack+3", null).get("ec").getIntValue());
		assertEquals("rack 3", tx.getProperty("Description"));
		await(manager, "description read back", () -> "rack 3".equals(
				manager.get("/ws/devices/txs/" + TX).get("resp").get("TX").get("description").getTextValue()));
		assertEquals(0, manager.put("/ws/devices/txs/" + TX + "/vql?vql=1", null).get("ec").getIntValue());
		assertEquals("16", tx.getProperty("ColorDepth"));
	}

	@Test
	public void aReceiverIsShownAndConfiguredAndListsTheTargetsOfItsUser() throws Exception {
		assertNotNull(entry(manager.get("/ws/devices/rxs"), "RXs", RX));
		assertEquals(0, manager.put("/ws/devices/rxs/" + RX + "/properties?RxVM=1", null).get("ec").getIntValue());
		assertEquals("1", rx.getProperty("RxVM"));
		await(manager, "RxVM read back", () -> manager.get("/ws/devices/rxs/" + RX).get("resp").get("RX").get("rxVM").getIntValue() == 1);
		// The targets list belongs to the user logged in on the receiver, and logging out in
		// finally leaves the receiver with no user for the other tests.
		assertEquals(0, rx.login("administrator", "password").rc);
		try {
			assertNotNull(entry(manager.get("/ws/devices/rxs/" + RX + "/targets"), "targets", TX));
		} finally {
			rx.logout();
		}
	}

	@Test
	public void aRebootReachesTheDeviceWhichComesBack() throws Exception {
		// Counting before the request makes the wait check for exactly one more reboot, not any
		// reboot at all.
		int reboots = tx.getReboots();
		assertEquals(0, manager.get("/ws/devices/" + TX + "/reboot").get("ec").getIntValue());
		await(manager, "reboot", () -> tx.getReboots() == reboots + 1);
		// The status goes back to the same 192 that the show and presence tests expect from a
		// managed device.
		await(manager, "transmitter back", () -> entry(manager.get("/ws/devices/managed"), "TXs", TX).get("status").getIntValue() == 192);
	}

	@Test
	public void aFirmwareFileIsSentToADeviceWithProgress() throws Exception {
		byte[] file = firmware("V1.00.30", 256 * 1024, "KE69X0T", "KE69X0R");
		// The form marks the transmitter for upgrade with its DEV_ field, asks for the version
		// check and attaches the file.
		String reply = new String(manager.multipart("/ws/system/upgrade", "DEV_" + TX, "on", "CheckVersion", "CheckVersion",
				"FirmwareFile", file), StandardCharsets.UTF_8);
		assertTrue(reply, reply.contains("\"ec\":0"));
		boolean progress = false;
		for (long end = System.currentTimeMillis() + 30000; tx.getFirmware() == null && System.currentTimeMillis() < end;) {
			JsonNode status = manager.get("/ws/devices/txs/" + TX).get("resp").get("TX").get("upgradeStatus");
			progress |= status.isObject() && status.get("phase").getIntValue() == 1 && status.get("jobDone").getIntValue() > 0;
			Thread.sleep(50);
		}
		assertTrue("upgrade progress shown", progress);
		// the device took its segment (the stand-in refuses another module's) and runs its version after the reboot
		assertEquals(64 + 256 * 1024, tx.getFirmware().length);
		await(manager, "new firmware version", () -> "1.00.30".equals(
				entry(manager.get("/ws/devices/managed"), "TXs", TX).get("fwVersion").getTextValue()));
	}

	@Test
	public void anOlderFirmwareFileIsRefusedUnderCheckVersion() throws Exception {
		// Subscribing before the upload keeps the refusal message from being missed.
		BlockingQueue<Message> upgrades = manager.subscribe("/upgrade");
		// a file of two modules, and one of three with the receiver's last
		for (byte[] file : new byte[][] { firmware("V1.00.10", 1024, "KE69X0T", "KE69X0R"),
				firmware("V1.00.10", 1024, "KE69X0T", "KE69X0X", "KE69X0R") }) {
			String reply = new String(manager.multipart("/ws/system/upgrade", "DEV_" + RX, "on", "CheckVersion", "CheckVersion",
					"FirmwareFile", file), StandardCharsets.UTF_8);
			assertTrue(reply, reply.contains("\"ec\":0"));
			Message status = upgrades.poll(RunningManager.COMETD_WAIT_SECONDS, TimeUnit.SECONDS);
			assertNotNull("no upgrade status", status);
			// The upload reply still has ec 0; the refusal only comes later, as reason
			// INVALID_FILE_VERSION in the upgrade_progress data.
			assertEquals(EC.INVALID_FILE_VERSION.getValue(), ((Number) ((Map<?, ?>) status.getDataAsMap().get("upgrade_progress"))
					.get("reason")).intValue());
		}
		assertNull(rx.getFirmware());
		assertEquals("1.00.20", entry(manager.get("/ws/devices/managed"), "RXs", RX).get("fwVersion").getTextValue());
	}

	@Test
	public void aTransmittersLogEntryIsStoredWithoutASession() throws Exception {
		// The entry comes from the device itself, with no session, and its text is unique so the
		// search below matches only it.
		assertEquals(0, tx.updateLog(1, 4, "tx fan low").rc);
		JsonNode logs = manager.get("/ws/system/logs?pattern=tx+fan").get("resp").get("logs");
		assertEquals(1, logs.size());
		assertEquals("tx fan low", logs.get(0).get("content").getTextValue());
	}

	@Test
	public void devicePresenceHeartbeatAndConfigChangeReports() throws Exception {
		assertEquals(192, entry(manager.get("/ws/devices/managed"), "RXs", RX).get("status").getIntValue());
		assertEquals(0, rx.heartbeat());
		rx.setLocalProperty("Name", "RX-desk-7");
		await(manager, "name reported", () -> "RX-desk-7".equals(entry(manager.get("/ws/devices/managed"), "RXs", RX).get("name").getTextValue()));
	}

	@Test
	public void aSeekingDeviceIsScannedAndUdpEchoes() throws Exception {
		DeviceStandIn tx3 = standIn("--type=tx", "--id=0000000000000007", "--ip=127.0.0.7", "--wait-scan");
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			tx3.powerOnSeeking();
			assertTrue(tx3.awaitHandshake(20000));
			// Without the timeout, a missing echo would hang the receive call below instead of
			// failing the test.
			udp.setSoTimeout(5000);
			byte[] hello = "hello".getBytes(StandardCharsets.ISO_8859_1);
			udp.send(new DatagramPacket(hello, hello.length, new InetSocketAddress("127.0.0.1", 9110)));
			DatagramPacket echo = new DatagramPacket(new byte[100], 100);
			udp.receive(echo);
			assertEquals("hello", new String(echo.getData(), 0, echo.getLength(), StandardCharsets.ISO_8859_1));
		} finally {
			tx3.stop();
		}
	}

	@Test
	public void aDeviceRecordKeepsWhatItIsGivenAndCopied() throws Exception {
		Transmitter t = new Transmitter(TX, "tx", "", "", 1, "127.0.0.2", 0, "000000000001", "", "", 0, 24, 0, 0, 0);
		assertEquals(24, t.getColorDepth());
		t.setSerialNumber("SN7");
		t.setReleaseTime("2020-01-02");
		// The copy has to carry the serial number and release time set after construction, not
		// only the constructor's fields.
		Transmitter copy = new Transmitter(t);
		assertEquals("SN7", copy.getSerialNumber());
		assertEquals("2020-01-02", copy.getReleaseTime());
		// both in mode 1, the old one with no manager address yet
		t.setManagerIP("127.0.0.1");
		// Setting the manager address on the original after copying is the only difference between
		// the two records, and compare gives 0x20 for it.
		assertEquals(0x20, t.compare((POJO_Device) copy));
		try {
			// An unreadable gateway must end in IllegalArgumentException; reaching fail means the
			// constructor took it.
			new POJO_IPSettings(false, "10.0.0.1", "255.0.0.0", "1::2::3");
			fail("an unreadable gateway is taken");
		} catch (IllegalArgumentException e) {
		}
		ConnStatus status = new ConnStatus();
		// One exclusive and one view-only connection, on slots 0 and 1, condense to 0x07.
		status.updateConnStatus(0, ConnStatus.EXCLUSIVE);
		status.updateConnStatus(1, ConnStatus.VIEWONLY);
		assertEquals(0x07, status.getCondensedStatus());
	}

	/**
	 * A firmware file in the util/FWFile format: per module a 64-byte header (Model, Module,
	 * FWVersion, UPVersion, then little-endian Length, checksum, data length, reserved) and the
	 * data, each segment aligned to 16 bytes; stored with its bytes placed where FWFile's
	 * memoryDecode takes them from.
	 */
	private static byte[] firmware(String version, int length, String... modules) {
		// The header and data are rounded up to a multiple of 16, for example 64 + 1024 + 15 =
		// 1103, masked down to 1088.
		int segment = (64 + length + 15) & ~15;
		// Little-endian order applies to the four putInt fields of each header.
		ByteBuffer plain = ByteBuffer.allocate(segment * modules.length).order(ByteOrder.LITTLE_ENDIAN);
		for (String module : modules) {
			int start = plain.position();
			// Model and Module are 16 bytes each, the version 8 and UPVersion 8 zero bytes, then
			// four ints, together 64 bytes, with longer strings cut and shorter ones zero-padded.
			plain.put(Arrays.copyOf("KE69X0 System".getBytes(StandardCharsets.ISO_8859_1), 16))
					.put(Arrays.copyOf(module.getBytes(StandardCharsets.ISO_8859_1), 16))
					.put(Arrays.copyOf(version.getBytes(StandardCharsets.ISO_8859_1), 8)).put(new byte[8])
					.putInt(length).putInt(0).putInt(length).putInt(0);
			for (int i = 0; i < length; i++) {
				plain.put((byte) (i * 7));
			}
			// Jumping to the next segment start leaves any alignment padding as zero.
			plain.position(start + segment);
		}
		byte[] file = new byte[plain.capacity()];
		// Byte i of the plain image is what memoryDecode produces at i, taken from file position
		// from[i], so the bytes are written there in reverse of the decode.
		int[] from = sources(file.length);
		for (int i = 0; i < file.length; i++) {
			file[from[i]] = plain.array()[i];
		}
		return file;
	}

	/** for each byte after FWFile's memoryDecode, where it was in the file (its swaps, done on indexes) */
	private static int[] sources(int length) {
		int[] at = new int[length];
		for (int i = 0; i < length; i++) {
			at[i] = i;
		}
		// Starting from identity, each even index j swaps with length-2-j and j+1 with half+j+1
		// for j below half; for length 8 this gives 6,5,4,7,2,1,0,3.
		int half = length / 2;
		for (int j = 0; j < half; j += 2) {
			int t = at[j];
			at[j] = at[length - 2 - j];
			at[length - 2 - j] = t;
			t = at[j + 1];
			at[j + 1] = at[half + j + 1];
			at[half + j + 1] = t;
		}
		return at;
	}
}
