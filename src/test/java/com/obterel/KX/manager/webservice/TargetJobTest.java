/*
 * Exercises targets, target groups, receiver groups, presets and the push of global settings over
 * the REST API of the lite edition. Before any test, a transmitter and a receiver DeviceStandIn
 * are started and put under management, and a user is created whose id fills every permission map
 * the tests send. The target with id TX stays throughout, while each test removes what it creates.
 * The receiver-group and preset tests read list positions and counts that hold only while no other
 * test leaves such entries behind.
 */
package com.obterel.KX.manager.webservice;

import static com.obterel.KX.manager.RunningManager.ec;
import static com.obterel.KX.manager.RunningManager.json;
import static com.obterel.KX.manager.devices.DeviceJobSupport.await;
import static com.obterel.KX.manager.devices.DeviceJobSupport.manage;
import static com.obterel.KX.manager.devices.DeviceJobSupport.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import device.DeviceStandIn;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Targets, target groups, receiver groups and presets through the REST API of the running lite
 * edition, with a transmitter and a receiver stand-in under management (the transmitter's bound
 * target, and the transmitter for a target of one's own).
 */
public class TargetJobTest {
	/**
	 * Both ids are 16 hex digits, the form DeviceStandIn's --id option requires. TX also names the
	 * target bound to the transmitter.
	 */
	private static final String TX = "00000000000000A1", RX = "00000000000000B1";
	@ClassRule
	public static final RunningManager manager = new RunningManager().lite();
	private static DeviceStandIn tx, rx;
	private static String user;

	@BeforeClass
	public static void start() throws Exception {
		// --udp=0 leaves the device without UDP, as DeviceStandIn.start opens a socket only for a
		// port above 0.
		tx = standIn("--type=tx", "--id=" + TX, "--udp=0");
		rx = standIn("--type=rx", "--id=" + RX, "--udp=0");
		manage(manager, "tx", TX, tx);
		manage(manager, "rx", RX, rx);
		// Creates a user with role 1; the returned id keys the userPermList maps below.
		user = manager.post("/ws/account/users", json("{\"user\":{\"name\":\"tess\",\"description\":\"d\",\"password\":\"pw\",\"role\":1}}"))
				.get("resp").get("id").getTextValue();
	}

	@AfterClass
	public static void stop() throws Exception {
		tx.stop();
		rx.stop();
	}

	/**
	 * Creates an unbound target with six transmitter slots, TX in the first two and the rest
	 * empty, and grants the user permission 3. Returns the id the manager assigns.
	 */
	private static String newTarget(String name) throws Exception {
		return manager.post("/ws/devices/targets", json("{\"target\":{\"name\":\"" + name + "\",\"description\":\"d\",\"bound\":false,"
				+ "\"txIds\":[\"" + TX + "\",\"" + TX + "\",\"\",\"\",\"\",\"\"]},\"perm\":{\"userPermList\":{\"" + user + "\":3}}}"))
				.get("resp").get("target").get("id").getTextValue();
	}

	@Test
	public void targetsAreAddedWithPermissionsChangedAndRemoved() throws Exception {
		// The list already holds a target whose id is TX itself, the one bound to the managed
		// transmitter.
		assertTrue(manager.get("/ws/devices/targets").get("resp").get("targets").toString().contains("\"id\":\"" + TX + "\""));
		String id = newTarget("desk");
		JsonNode fat = manager.get("/ws/devices/targets/" + id).get("resp");
		assertEquals("desk", fat.get("target").get("name").getTextValue());
		// The permission given at creation reads back as 3 in the target's own map, through
		// permissions and through activePerms alike.
		assertEquals(3, fat.get("perm").get("userPermList").get(user).getIntValue());
		assertEquals(3, manager.get("/ws/devices/targets/" + id + "/permissions?uid=" + user).get("resp").get("perm").getIntValue());
		assertEquals(3, manager.get("/ws/devices/targets/" + id + "/activePerms?uid=" + user).get("resp").get("perm").getIntValue());

		// The update sends the full target again with its id, a new name, a third TX slot and
		// permission 1. One without id and description is then rejected with 13.
		JsonNode changed = manager.put("/ws/devices/targets/" + id, json("{\"target\":{\"id\":\"" + id + "\",\"name\":\"desk2\",\"description\":\"d\","
				+ "\"bound\":false,\"txIds\":[\"" + TX + "\",\"" + TX + "\",\"" + TX + "\",\"\",\"\",\"\"]},\"perm\":{\"userPermList\":{\"" + user + "\":1}}}"));
		assertEquals(0, ec(changed));
		assertEquals("desk2", manager.get("/ws/devices/targets/" + id).get("resp").get("target").get("name").getTextValue());
		assertEquals(1, manager.get("/ws/devices/targets/" + id + "/permissions?uid=" + user).get("resp").get("perm").getIntValue());
		assertEquals(13, ec(manager.put("/ws/devices/targets/" + id, json("{\"target\":{\"name\":\"desk3\",\"bound\":false}}"))));

		// The delete answers with the removed target under the capitalised key Target. Reading it
		// again gives 1.
		assertEquals("desk2", manager.delete("/ws/devices/targets/" + id).get("resp").get("Target").get("name").getTextValue());
		assertEquals(1, ec(manager.get("/ws/devices/targets/" + id)));
	}

	@Test
	public void aBoundTargetIsNotRemovedAndAnUnknownOneIsNotFound() throws Exception {
		// The bound target TX is refused with 12, and an id no target has gets 10.
		assertEquals(12, ec(manager.delete("/ws/devices/targets/" + TX)));
		assertEquals(10, ec(manager.delete("/ws/devices/targets/FFFFFFFFFFFFFFFF")));
	}

	@Test
	public void aBoundTargetsTransmitterTakesPropertiesThatRepeatAKey() throws Exception {
		// The key location comes twice, and the transmitter ends up with the first value, hall,
		// not door.
		assertEquals(0, ec(manager.put("/ws/devices/targets/" + TX, json("{\"boundTXProperties\":\"location=hall&location=door\"}"))));
		assertEquals("hall", manager.get("/ws/devices/txs/" + TX).get("resp").get("TX").get("location").getTextValue());
	}

	@Test
	public void targetGroupsAreAddedGivenMembersChangedAndRemoved() throws Exception {
		String target = newTarget("shelf");
		// The group starts with the new target as its only member and permission 7, and the target
		// then lists the group in tgroupIds.
		JsonNode group = manager.post("/ws/devices/tgroups", json("{\"tgroup\":{\"name\":\"rack\",\"description\":\"d\",\"memberIds\":[\"" + target
				+ "\"]},\"perm\":{\"userPermList\":{\"" + user + "\":7}}}")).get("resp");
		String gid = group.get("tgroup").get("id").getTextValue();
		assertEquals(7, group.get("perm").get("userPermList").get(user).getIntValue());
		assertEquals("[\"" + gid + "\"]", manager.get("/ws/devices/targets/" + target).get("resp").get("tgroupIds").toString());

		// A member is added by query parameter with no body, so the group holds the new target
		// plus TX.
		manager.post("/ws/devices/tgroups/" + gid + "/members?targetid=" + TX, null);
		assertEquals(2, manager.get("/ws/devices/tgroups/" + gid + "/members").get("resp").get("tgmembers").size());
		manager.delete("/ws/devices/tgroups/" + gid + "/members/" + TX);
		JsonNode members = manager.get("/ws/devices/tgroups/" + gid + "/members").get("resp").get("tgmembers");
		assertEquals(1, members.size());
		assertEquals(target, members.get(0).get("id").getTextValue());

		manager.put("/ws/devices/tgroups/" + gid, json("{\"tgroup\":{\"id\":\"" + gid + "\",\"name\":\"rack2\",\"description\":\"d\",\"memberIds\":[]}}"));
		JsonNode changed = manager.get("/ws/devices/tgroups/" + gid).get("resp").get("tgroup");
		assertEquals("rack2", changed.get("name").getTextValue());
		assertEquals(0, changed.get("memberIds").size());
		assertTrue(manager.get("/ws/devices/tgroups").get("resp").get("tgroups").toString().contains("\"rack2\""));
		// An update without the group id is rejected with 13.
		assertEquals(13, ec(manager.put("/ws/devices/tgroups/" + gid, json("{\"tgroup\":{\"name\":\"rack3\"}}"))));

		assertEquals("rack2", manager.delete("/ws/devices/tgroups/" + gid).get("resp").get("tgroup").get("name").getTextValue());
		// Once the group is gone, its member list answers 20; the target made for it is removed
		// after.
		assertEquals(20, ec(manager.get("/ws/devices/tgroups/" + gid + "/members")));
		manager.delete("/ws/devices/targets/" + target);
	}

	@Test
	public void receiverGroupsAreAddedGivenMembersChangedAndRemoved() throws Exception {
		// Unlike a target group, the receiver group is posted without a wrapping object, with RX
		// as its member.
		String gid = manager.post("/ws/devices/rgroups", json("{\"name\":\"hall\",\"description\":\"d\",\"memberIds\":[\"" + RX + "\"]}"))
				.get("resp").get("rgroup").get("id").getTextValue();
		assertEquals(RX, manager.get("/ws/devices/rgroups/" + gid + "/members").get("resp").get("rgmembers").get(0).get("id").getTextValue());

		// Removing the member answers with the changed group. Adding it back by query parameter
		// returns memberIds holding RX alone.
		JsonNode removed = manager.delete("/ws/devices/rgroups/" + gid + "/members/" + RX).get("resp").get("rgroup");
		assertEquals(0, removed.get("memberIds").size());
		assertEquals(0, manager.get("/ws/devices/rgroups/" + gid + "/members").get("resp").get("rgmembers").size());
		JsonNode added = manager.post("/ws/devices/rgroups/" + gid + "/members?receiverid=" + RX, null).get("resp").get("rgroup");
		assertEquals("[\"" + RX + "\"]", added.get("memberIds").toString());

		manager.put("/ws/devices/rgroups/" + gid, json("{\"name\":\"hall2\",\"description\":\"e\",\"memberIds\":[\"" + RX + "\"]}"));
		JsonNode changed = manager.get("/ws/devices/rgroups/" + gid).get("resp").get("rgroup");
		assertEquals("hall2", changed.get("name").getTextValue());
		assertTrue(manager.get("/ws/devices/rgroups").get("resp").get("rgroups").toString().contains("\"hall2\""));

		assertEquals("hall2", manager.delete("/ws/devices/rgroups/" + gid).get("resp").get("rgroup").get("name").getTextValue());
		// No receiver group may be left, which holds only if no other test leaves one.
		assertEquals(0, manager.get("/ws/devices/rgroups").get("resp").get("rgroups").size());
	}

	@Test
	public void presetsAreAddedChangedAndRemoved() throws Exception {
		// A preset of type 1 with one item that joins RX to the target TX.
		JsonNode preset = manager.post("/ws/devices/presets", json("{\"name\":\"morning\",\"description\":\"d\",\"type\":1,"
				+ "\"items\":[{\"rxids\":[\"" + RX + "\"],\"targetIds\":[\"" + TX + "\"]}]}")).get("resp").get("preset");
		String id = preset.get("id").getTextValue();
		JsonNode read = manager.get("/ws/devices/presets/" + id).get("resp").get("preset");
		assertEquals("morning", read.get("name").getTextValue());
		assertEquals(TX, read.get("items").get(0).get("targetIds").get(0).getTextValue());
		// A second preset under the same name is refused with 4.
		assertEquals(4, ec(manager.post("/ws/devices/presets", json("{\"name\":\"morning\",\"type\":1,\"items\":[]}"))));

		manager.put("/ws/devices/presets/" + id, json("{\"id\":\"" + id + "\",\"name\":\"evening\",\"description\":\"d\",\"type\":1,\"items\":[]}"));
		// The renamed preset is expected first in the list and, with items sent empty, to hold no
		// items.
		assertEquals("evening", manager.get("/ws/devices/presets").get("resp").get("presets").get(0).get("name").getTextValue());
		assertEquals(0, manager.get("/ws/devices/presets/" + id).get("resp").get("preset").get("items").size());

		// As for targets, the delete reports under a capitalised key, Preset, and a later read
		// gives 1.
		assertEquals("evening", manager.delete("/ws/devices/presets/" + id).get("resp").get("Preset").get("name").getTextValue());
		assertEquals(1, ec(manager.get("/ws/devices/presets/" + id)));
	}

	@Test
	public void changedGlobalSettingsArePushedToTheDevices() throws Exception {
		ObjectNode gs = (ObjectNode) manager.get("/ws/system/globalSettings").get("resp").get("GlobalSettings");
		gs.put("occupyTimeout", 9);
		gs.put("beeper", false);
		assertEquals(0, ec(manager.put("/ws/system/globalSettings?updateFlag=occupyTimeout,beeper", gs)));
		// OccupyTimeout is not among a DeviceStandIn's start properties, and Beeper starts at 1,
		// so the wait ends only once both new values have arrived. getProperty matches the names
		// without regard to case.
		await(manager, "settings pushed", () -> "9".equals(tx.getProperty("OccupyTimeout")) && "0".equals(rx.getProperty("Beeper")));
	}
}
