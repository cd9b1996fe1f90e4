/*
 * Integration tests of the embedded-Derby data accessor, all run against one accessor and one
 * database in a class-wide temporary Derby home. start points Derby at that folder and registers
 * the accessor with Global before init. stop closes the accessor and deletes the folder. Rows that
 * one test leaves behind are seen by the others, so counts such as one receiver or one target
 * group hold only while no other test leaves such rows.
 */
package com.obterel.KX.manager.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obterel.KX.manager.DBM.KeColumn;
import com.obterel.KX.manager.DBM.KeDbAccess;
import com.obterel.KX.manager.DBM.KePermission;
import com.obterel.KX.manager.DBM.KeSystem;
import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.POJO_Target;
import com.obterel.KX.manager.devices.Preset;
import com.obterel.KX.manager.devices.PresetItem;
import com.obterel.KX.manager.devices.RGroup;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.TGroup;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.events.LogFilter;
import com.obterel.KX.manager.events.LogInfo;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.security.TargetPermByDev;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data accessor that Global creates (new DerbyDataAccessor(), then init()), on embedded Derby
 * databases in a fresh folder (derby.system.home).
 */
public class DerbyDataAccessorTest {
	/**
	 * Fresh for each run of the class, so the first init always meets empty databases; it is
	 * deleted with everything in it after the last test.
	 */
	private static File home;
	/**
	 * Shared by every test. Two tests close and re-init it, and later tests then work on the
	 * reopened databases.
	 */
	private static DerbyDataAccessor da;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("kedb").toFile();
		// Must be set before the first Derby connection, because embedded Derby reads its system
		// home when it boots. KeDB and KeLogDB are then created under this folder, as the first
		// test checks.
		System.setProperty("derby.system.home", home.getPath());
		// as Global.doStart: the data accessor first, then the configuration that receivers read
		da = new DerbyDataAccessor();
		Global.setDataAccessor(da);
		da.init();
		Global.getSysConfiguration().init();
	}

	@AfterClass
	public static void stop() throws Throwable {
		da.close();
		// Runs only after close, so the database files are no longer open while the folder is
		// removed.
		KeSystem.deleteRecursive(home);
	}

	/**
	 * Renders the database state as one string for equality checks. It writes each KeTableVersion
	 * row as name=version, ordered by table name so the text is stable. Then come each user as
	 * id:name and each preset as id/itemCount. Every entry ends in a space, so a search for
	 * "KeTablePresetItem=2 " cannot also match a version 20.
	 */
	private static String snapshot() throws Exception {
		KeDbAccess access = KeDbAccess.inquireAccess();
		StringBuilder sb = new StringBuilder();
		ResultSet rs = access.getStatement().executeQuery("SELECT tableName, internalVersion FROM KeTableVersion ORDER BY tableName");
		while (rs.next()) {
			sb.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(' ');
		}
		// Each inquireAccess in these tests is paired with one recycleAccess before the accessor's
		// own methods are called again.
		KeDbAccess.recycleAccess(access);
		for (User u : da.getUsers()) {
			sb.append(u.getId()).append(':').append(u.getName()).append(' ');
		}
		for (Preset p : da.getPresets()) {
			sb.append(p.getId()).append('/').append(p.getItems().length).append(' ');
		}
		return sb.toString();
	}

	/**
	 * Stores a preset with two items: the first lists two receivers and two targets as
	 * comma-separated text, the second one of each. presetsWithTheirItems expects the first to be
	 * read back split, as {"r1","r2"}. The returned preset carries the id that add assigned.
	 */
	private static Preset addPreset(String name) throws Exception {
		Preset p = new Preset(null, name, "d", 1, (byte) 2);
		p.setItems(new PresetItem[] {new PresetItem("r1,r2", "t1,t2"), new PresetItem("r3", "t3")});
		return da.add(p);
	}

	@Test
	public void firstStartCreatesBothDatabasesAndTheAdministratorAndASecondStartChangesNothing() throws Exception {
		assertTrue(new File(home, "KeDB").isDirectory());
		assertTrue(new File(home, "KeLogDB").isDirectory());
		String first = snapshot();
		// The versions a first start records: 2 for KeTablePresetItem and 6 for KeTableVersion
		// itself.
		assertTrue(first, first.contains("KeTablePresetItem=2 ") && first.contains("KeTableVersion=6 "));
		// The leading colon matches the id:name form, so this finds a user named exactly
		// administrator.
		assertTrue(first, first.contains(":administrator "));

		addPreset("kept");
		// Retaken after adding a preset, so the comparison also shows that stored rows, not only
		// versions, survive the restart.
		first = snapshot();
		da.close();
		// A second init on existing databases must leave the snapshot identical: no table is
		// recreated or re-versioned.
		da.init();
		assertEquals(first, snapshot());
	}

	@Test
	public void aTableStoredWithAnOlderVersionIsUpgradedOnTheNextStart() throws Exception {
		Preset p = addPreset("rebuilt");
		KeDbAccess access = KeDbAccess.inquireAccess();
		// Marks the stored table as version 1, older than the 2 that init expects, so the next
		// init runs the upgrade.
		access.executeUpdate("UPDATE KeTableVersion SET internalVersion = 1 WHERE tableName = 'KeTablePresetItem'");
		KeDbAccess.recycleAccess(access);

		da.close();
		da.init();
		// the upgrade of KeTablePresetItem rebuilds the table empty and stores version 2
		assertEquals(0, da.getPreset(p.getId()).getItems().length);
		assertTrue(snapshot().contains("KeTablePresetItem=2 "));
	}

	@Test
	public void usersGroupsAndPreferences() throws Exception {
		// add returns the stored user, and its generated id is what every later call uses.
		User u = da.add(new User("alice", "pw", 1));
		UGroup g = new UGroup("staff", "desc");
		g.setMembers(new String[] {u.getId()});
		g = da.add(g);

		u.setDescription("changed");
		// Only the description was changed; the reread below also shows that name and role 1 kept
		// their values.
		da.modify(u);
		User read = da.getUser(u.getId());
		assertEquals("alice", read.getName());
		assertEquals("changed", read.getDescription());
		assertEquals(1, read.getRole());
		// Lookup by name works both as an id only and as a whole user, and both give the same id.
		assertEquals(u.getId(), da.getUserId("alice"));
		assertEquals(u.getId(), da.getUserByName("alice").getId());

		// Arguments in constructor order; the reads below check the language "de" and the logout
		// timeout 15, the third argument.
		da.setUserPreferences(u.getId(), new UserPreferences("de", 1, 15, 2, 5));
		UserPreferences pref = da.getUserPreferences(u.getId());
		assertEquals("de", pref.getLanguage());
		assertEquals(15, pref.getLogoutTimeout());

		assertArrayEquals(new String[] {u.getId()}, da.getUGroup(g.getId()).getMembers());
		// Membership is readable from both sides: group to members and user to groups.
		assertArrayEquals(new String[] {g.getId()}, da.getBelongedUGroupIds(u.getId()));

		da.removeUser(u.getId());
		assertNull(da.getUser(u.getId()));
		// Removing a user also removes its group memberships; the group stays, with zero members.
		assertEquals(0, da.getUGroupMembers(g.getId()).length);
	}

	@Test
	public void transmittersReceiversAndReceiverGroups() throws Exception {
		Transmitter tx = new Transmitter("00000000000000A1", "tx1", "desc", "room", 0, "127.0.0.1", 7, "00:11:22:33:44:A1",
				"239.0.0.1", "239.0.0.2", 3, 16, 100, 2, 1);
		da.add(tx);
		tx.setName("tx1b");
		// Only the name differs from what was added; the reread shows the other fields kept.
		da.modify(tx);
		Transmitter txRead = da.getTransmitter(tx.getId());
		assertEquals("tx1b", txRead.getName());
		assertEquals("room", txRead.getLocation());
		assertEquals("239.0.0.1", txRead.getVideoMCastIP());
		assertEquals(100, txRead.getBandwidthLimit());

		Receiver rx = new Receiver("00000000000000B1", "rx1", "desc", "hall", 0, "127.0.0.1", 7, "00:11:22:33:44:B1",
				"127.0.0.2", "127.0.0.3", "127.0.0.4");
		da.add(rx);
		Receiver rxRead = da.getReceiver(rx.getId());
		assertEquals("rx1", rxRead.getName());
		assertEquals("hall", rxRead.getLocation());
		// Exactly one stored receiver; this holds only while no other test leaves a receiver
		// behind.
		assertEquals(1, da.getReceivers().length);

		// The member ids are given with null names; the returned group has names filled in from
		// the stored receivers, so the id yields "rx1".
		RGroup rg = da.addRGroup(new RGroup(null, "rg1", "d", new String[] {rx.getId()}, null));
		assertArrayEquals(new String[] {"rx1"}, rg.getMemberNames());
		POJO_ReceiverShort[] members = da.getRGroupMembers(rg.getId());
		assertEquals(1, members.length);
		assertEquals(rx.getId(), members[0].getId());

		// removeReceiver returns the number of receivers removed, here 1. The group remains, and
		// its member list is emptied.
		assertEquals(1, da.removeReceiver(rx.getId()));
		assertNull(da.getReceiver(rx.getId()));
		assertEquals(0, da.getRGroup(rg.getId()).getMemberIds().length);
	}

	@Test
	public void targetsAndTargetGroups() throws Exception {
		// The permission byte 0x0F is read back as 15. The video id is the transmitter id used in
		// transmittersReceiversAndReceiverGroups.
		POJO_Target t = new POJO_Target("00000000000000C1", "t1", "desc", "rack", (byte) 0x0F, (byte) 3, true,
				"00000000000000A1", null, null, null);
		da.add(t);
		t.setName("t1b");
		da.modify(t);
		POJO_Target read = da.getTarget(t.getId());
		assertEquals("t1b", read.getName());
		assertEquals("rack", read.getLocation());
		assertEquals(0x0F, read.getPerm());
		assertEquals("00000000000000A1", read.getVideoId());

		TGroup tg = da.addTGroup(new TGroup(null, "tg1", "d", new String[] {t.getId()}, null));
		// Names come from the stored target, so the renamed "t1b" appears and not "t1".
		assertArrayEquals(new String[] {"t1b"}, tg.getMemberNames());
		assertArrayEquals(new String[] {t.getId()}, da.getTGroupMembers(tg.getId()));
		// getTargetGroupIds goes the other way, from a target to the groups that hold it.
		assertArrayEquals(new String[] {tg.getId()}, da.getTargetGroupIds(t.getId()));
		assertEquals(1, da.getTGList().length);

		assertEquals(1, da.removeTarget(t.getId()));
		assertNull(da.getTarget(t.getId()));
		// As with receivers, removing the target empties the group's member list and keeps the
		// group.
		assertEquals(0, da.getTGroupMembers(tg.getId()).length);
	}

	@Test
	public void presetsWithTheirItems() throws Exception {
		Preset p = addPreset("p1");
		Preset read = da.getPreset(p.getId());
		assertEquals("p1", read.getName());
		assertEquals(2, read.getItems().length);
		assertArrayEquals(new String[] {"r1", "r2"}, read.getItems()[0].getRxids());

		p.setItems(new PresetItem[] {new PresetItem("r4", "t4")});
		// modify replaces the whole item list, so the two items become one rather than three.
		da.modify(p);
		read = da.getPreset(p.getId());
		assertEquals(1, read.getItems().length);
		assertArrayEquals(new String[] {"t4"}, read.getItems()[0].getTargetIds());

		// Returns the number of presets removed.
		assertEquals(1, da.removePreset(p.getId()));
		assertNull(da.getPreset(p.getId()));
	}

	@Test
	public void permissionsOfUsersAndGroupsOnTargets() throws Exception {
		User u = da.add(new User("bob", "pw", 1));
		UGroup g = da.add(new UGroup("bobs", "d"));
		POJO_Target t = new POJO_Target("00000000000000C2", "t2", "d", "", (byte) 0, (byte) 0, false, null, null, null, null);
		da.add(t);

		da.setUser2TargetPerm(u.getId(), t.getId(), new TargetPerm((byte) 4));
		// A user permission of 4 and a group permission of 9 on the same target are stored
		// separately, and getTargetPermInBatch gathers both for that one target.
		da.setUGroup2TargetPerm(g.getId(), t.getId(), new TargetPerm((byte) 9));
		assertEquals(4, da.getUserPermissions(u.getId()).getTargetPerm(t.getId()).getPerm());
		TargetPermByDev byDev = da.getTargetPermInBatch(t.getId());
		assertEquals(4, byDev.getUserPerm(u.getId()).getPerm());
		assertEquals(9, byDev.getUGroupPerm(g.getId()).getPerm());

		da.removeTargetPerm(t.getId());
		// After removeTargetPerm, the user's permissions have no entry for the target: null, not a
		// zero permission.
		assertNull(da.getUserPermissions(u.getId()).getTargetPerm(t.getId()));
	}

	@Test
	public void permissionsOfUsersAndGroupsOnReceivers() throws Exception {
		User u = da.add(new User("carol", "pw", 1));
		UGroup g = da.add(new UGroup("carols", "d"));
		String rx = "00000000000000B2";
		da.add(new Receiver(rx, "rx2", "d", "", 0, "127.0.0.1", 7, "00:11:22:33:44:B2", "127.0.0.2", "127.0.0.3", "127.0.0.4"));
		KePermission kp = KePermission.getInstance();
		KeDbAccess access = KeDbAccess.inquireAccess();
		// KePermission works on the borrowed access. Each add, update and delete returns the
		// number of rows it affected, here 1, and a get of a missing row returns -1.
		assertEquals(1, kp.addUserRxPermission(access, u.getId(), rx, 4));
		assertEquals(1, kp.updateUserRxPermission(access, u.getId(), rx, 5));
		assertEquals(5, kp.getUserRxPermission(access, u.getId(), rx));
		assertEquals(1, kp.deleteUserRxPermission(access, u.getId(), rx));
		assertEquals(-1, kp.getUserRxPermission(access, u.getId(), rx));
		assertEquals(1, kp.addGroupRxPermission(access, g.getId(), rx, 4));
		assertEquals(1, kp.updateGroupRxPermission(access, g.getId(), rx, 6));
		assertEquals(6, kp.getGroupRxPermission(access, g.getId(), rx));
		assertEquals(1, kp.deleteGroupRxPermission(access, g.getId(), rx));
		assertEquals(-1, kp.getGroupRxPermission(access, g.getId(), rx));
		// Re-adds one user and one group permission, so each by-device delete below has exactly
		// one row to remove.
		kp.addUserRxPermission(access, u.getId(), rx, 4);
		kp.addGroupRxPermission(access, g.getId(), rx, 4);
		assertEquals(1, kp.deleteUserRxPermissionByRx(access, rx));
		assertEquals(1, kp.deleteGroupRxPermissionBydeviceId(access, rx));
		assertEquals(-1, kp.getUserRxPermission(access, u.getId(), rx));
		assertEquals(-1, kp.getGroupRxPermission(access, g.getId(), rx));
		KeDbAccess.recycleAccess(access);
		// Removes the receiver so that none from this test is left for the others.
		da.removeReceiver(rx);
	}

	@Test
	public void aNullCharColumnIsReadAsNull() throws Exception {
		KeDbAccess access = KeDbAccess.inquireAccess();
		// SYSIBM.SYSDUMMY1 is Derby's one-row table. It yields a NULL and a space-padded CHAR(4)
		// "ab" without touching the application's tables.
		ResultSet rs = access.getStatement().executeQuery("SELECT CAST(NULL AS CHAR(4)), CAST('ab' AS CHAR(4)) FROM SYSIBM.SYSDUMMY1");
		rs.next();
		// Columns are described in groups of four strings, here two columns. The read yields null
		// for the NULL and "ab" without the padding that CHAR(4) adds.
		Object[] read = KeColumn.getObjectsFromRecord(rs, KeColumn.generateColumns(new String[] {"a", "CHAR(4)", "", "", "b", "CHAR(4)", "", ""}));
		KeDbAccess.recycleAccess(access);
		assertArrayEquals(new Object[] {null, "ab"}, read);
	}

	@Test
	public void settingsAreInsertedThenUpdated() throws Exception {
		// The key is absent at first, so the first setSettings inserts and the second must update
		// the same row; the read returns the later value.
		assertNull(da.getSettings("colour"));
		da.setSettings("colour", "{\"v\":\"red\"}");
		da.setSettings("colour", "{\"v\":\"blue\"}");
		assertEquals("{\"v\":\"blue\"}", da.getSettings("colour"));
	}

	@Test
	public void logsArePagedNewestFirst() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 5; i++) {
			// Five entries one second apart, "paging 1" to "paging 5"; the filter's text "paging"
			// keeps other tests' logs out.
			da.setLog(new LogInfo(1, "0", "dev", 2, "paging " + i, new Date(now + i * 1000L)));
		}
		// Newest first, the order is 5, 4, 3, 2, 1. The arguments 2 and 3 select the second and
		// third of these, "paging 4" and "paging 3", while getTotal still counts all five matches.
		PagenizedEnumeration<LogInfo> page = da.getLogs(new LogFilter(null, null, -1, null, null, "paging"), 2, 3);
		ArrayList<String> contents = new ArrayList<String>();
		while (page.hasMoreElements()) {
			contents.add(page.nextElement().getContent());
		}
		assertEquals(5, page.getTotal());
		assertEquals(Arrays.asList("paging 4", "paging 3"), contents);

		// Removes entries dated before now + 2.5 s, that is "paging 1" at +1 s and "paging 2" at
		// +2 s, leaving three.
		da.clearLogs(null, new Date(now + 2500L));
		page = da.getLogs(new LogFilter(null, null, -1, null, null, "paging"), 0, -1);
		assertEquals(3, page.getTotal());
		while (page.hasMoreElements()) {
			assertFalse(page.nextElement().getContent().equals("paging 1"));
		}
	}

	@Test
	public void backupThenRestoreBringsBackTheSavedData() throws Exception {
		da.setSettings("saved", "before");
		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		// The backup is written with the password "secret" to memory, and the value is changed
		// after it, so a successful restore must bring back "before".
		da.backupDatabase("secret", backup);
		da.setSettings("saved", "after");

		da.restoreDatabase("secret", new ByteArrayInputStream(backup.toByteArray()));
		assertEquals("before", da.getSettings("saved"));
		assertNotNull(da.getUsers());

		try {
			// Sixteen bytes that are no backup must make getRestorePath throw a SQLException that
			// carries a message.
			KeSystem.getInstance().getRestorePath(new ByteArrayInputStream(new byte[16]), "secret");
			fail();
		} catch (SQLException e) {
			// the reason reaches the caller
			assertNotNull(e.getMessage());
		}
	}
}
