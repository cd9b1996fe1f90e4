/*
 * Sets up the program's permission model in memory once per class: an operator in two user groups,
 * an administrator, three targets in two target groups, and a default permission of 2. Global gets
 * a TestAccessor as its data store, and the real managers are initialised on top of it.
 * KEAccessController then merges user, user-group, target and target-group entries into active
 * permissions, which the tests read directly and through login sessions. The static state is
 * shared: the test that adds entries removes each of them again. TargetPerm.combine, constrainsBy
 * and the JSON form of a user with permissions are checked separately.
 */
package com.obterel.KX.manager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.db.TestAccessor;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.devices.UnboundTarget;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.users.FatUser;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.WSInputUser;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Effective permissions as the program joins them: Global with the in-memory TestAccessor, the
 * user, device and session managers, and KEAccessController.
 */
public class PermissionRulesTest {
	private static final String T1 = "3A00000000000001", T2 = "3A00000000000002", T3 = "3A00000000000003";
	private static User user, admin;
	private static String g1, g2;
	private static KEAccessController ac;
	private static KESessionManager sm;
	private static GlobalSettings settings;
	private static byte oldDefault;

	@BeforeClass
	public static void startAsTheProgram() throws Exception {
		TestAccessor da = new TestAccessor();
		Global.setDataAccessor(da);
		// The third argument is the role, 1 for the operator and 0 for the administrator; the
		// administrator later sees each target's own permission in full.
		user = da.add(new User("operator", "pw", 1));
		admin = da.add(new User("boss", "pw", 0));
		g1 = da.add(new UGroup("with perms", "")).getId();
		g2 = da.add(new UGroup("without perms", "")).getId();
		// The operator is in both groups, but only g1 gets entries below, which leaves g2 as a
		// group with none.
		da.setBelongedUGroupIds(user.getId(), new String[] { g1, g2 });

		// The session manager gets its own started id manager and is registered in Global, so the
		// login sessions that activePerms() opens can be found by their id.
		HashSessionIdManager ids = new HashSessionIdManager();
		ids.start();
		sm = new KESessionManager();
		sm.setSessionIdManager(ids);
		sm.start();
		Global.setSessionManager(sm);
		Global.getEventManager().init();
		Global.getSysConfiguration().init();
		// The settings in use may be shared with other tests: the default is set here and put
		// back afterwards.
		settings = Global.getSysConfiguration().getGlobalSettings();
		oldDefault = settings.getDefaultPerm();
		// A target with no entry for the user, the user's groups or its target groups gets this 2,
		// as the T3 checks show.
		settings.setDefaultPerm((byte) 2);
		Global.getDeviceManager().init();
		Global.getUserManager().init();
		ac = (KEAccessController) Global.getAccessController();
		ac.init();

		// T1 in target group tg1, T2 and T3 in tg2, which nobody has a permission for; T3 allows
		// share and view-only only.
		Target t1 = new UnboundTarget(T1, "T1", "", "", (byte) 15, (byte) 62, null, null, null, null);
		// T1 and T2 get 15 as their own permission and T3 gets 3; the active values reported for
		// each target stay within these.
		Target t2 = new UnboundTarget(T2, "T2", "", "", (byte) 15, (byte) 62, null, null, null, null);
		Target t3 = new UnboundTarget(T3, "T3", "", "", (byte) 3, (byte) 62, null, null, null, null);
		t1.setTargetGroupIds(new String[] { "tg1" });
		t2.setTargetGroupIds(new String[] { "tg2" });
		t3.setTargetGroupIds(new String[] { "tg2" });
		Global.getDeviceManager().getOrigTargets().set(new Target[] { t1, t2, t3 });

		// T1 gets an entry from all four sources with the values 1, 2, 4 and 8; the expected
		// active value of 15 shows they are OR-ed together. T2 gets only a direct 1.
		ac.setUser2TargetPerm(user.getId(), T1, new TargetPerm((byte) 1));
		ac.setUGroup2TargetPerm(g1, T1, new TargetPerm((byte) 2));
		ac.setUser2TGroupPerm(user.getId(), "tg1", new TargetPerm((byte) 4));
		ac.setUGroup2TGroupPerm(g1, "tg1", new TargetPerm((byte) 8));
		ac.setUser2TargetPerm(user.getId(), T2, new TargetPerm((byte) 1));
	}

	@AfterClass
	public static void restoreTheDefault() {
		settings.setDefaultPerm(oldDefault);
	}

	@Test
	public void userGroupAndTargetGroupPermissionsAddUpAndTheDefaultFillsTheRest() throws Exception {
		// T1 is 1|2|4|8 = 15; T2 is its single direct entry 1, with the default not added; T3 has
		// no entry at all and gets the default 2.
		assertEquals(15, ac.getTargetActivePerm(user.getId(), T1).getPerm());
		assertEquals(1, ac.getTargetActivePerm(user.getId(), T2).getPerm());
		assertEquals(2, ac.getTargetActivePerm(user.getId(), T3).getPerm());
		// The stored entries keep their own values.
		assertEquals(1, ac.getUser2TargetPerm(user.getId(), T1).getPerm());
		assertEquals(2, ac.getUGroup2TargetPerm(g1, T1).getPerm());

		// "ActivePerms" of the login context
		String json = new ObjectMapper().writeValueAsString(ac.getUserActivePermsInBatch(user.getId()));
		PermissionsByUser read = new ObjectMapper().readValue(json, PermissionsByUser.class);
		assertEquals(15, read.getTargetPerm(T1).getPerm());
		assertNull(read.getTargetPerm(T3));
	}

	@Test
	public void anExistingUserGroupIsModified() throws Exception {
		// The group is matched by the id g1 and keeps its name, so only the description differs.
		Global.getDataAccessor().modify(new UGroup(g1, "with perms", "changed"));
		assertEquals("changed", Global.getDataAccessor().getUGroup(g1).getDescription());
	}

	@Test
	public void removedPermissionsAreNoLongerInTheActivePermissions() throws Exception {
		// A new user in no group, so its T3 value comes only from the entry set here or from the
		// default 2.
		String id = ((TestAccessor) Global.getDataAccessor()).add(new User("revoked", "pw", 1)).getId();
		ac.setUser2TargetPerm(id, T3, new TargetPerm((byte) 4));
		assertEquals(4, ac.getTargetActivePerm(id, T3).getPerm());
		// Each pair below sets a 4 from one kind of source and removes it by user, by target or by
		// target group; each time the value falls back to the default 2.
		ac.removeUserPerm(id);
		assertEquals(2, ac.getTargetActivePerm(id, T3).getPerm());
		ac.setUser2TargetPerm(id, T3, new TargetPerm((byte) 4));
		assertEquals(4, ac.getTargetActivePerm(id, T3).getPerm());
		ac.removeTargetPerm(T3);
		assertEquals(2, ac.getTargetActivePerm(id, T3).getPerm());
		ac.setUser2TGroupPerm(id, "tg2", new TargetPerm((byte) 4));
		assertEquals(4, ac.getTargetActivePerm(id, T3).getPerm());
		ac.removeTGroupPerm("tg2");
		assertEquals(2, ac.getTargetActivePerm(id, T3).getPerm());

		// the operator is in g2, which has no permissions of its own
		ac.setUGroup2TargetPerm(g2, T3, new TargetPerm((byte) 4));
		assertEquals(4, ac.getTargetActivePerm(user.getId(), T3).getPerm());
		// Removing by user group drops g2's entry, bringing the operator's T3 back to 2 and
		// leaving none of this test's entries behind.
		ac.removeUGroupPerm(g2);
		assertEquals(2, ac.getTargetActivePerm(user.getId(), T3).getPerm());
	}

	@Test
	public void accessibleTargetsAreLimitedByTheTargetsOwnPermission() {
		// The administrator gets each target's own permission, 15, 15 and 3; the operator's 15, 1
		// and 2 stay within those limits.
		assertEquals("15 15 3", activePerms(admin));
		assertEquals("15 1 2", activePerms(user));
	}

	/**
	 * Opens a new login session for u and joins, with spaces, the active permission of each target
	 * the device manager lists as accessible to that session.
	 */
	private static String activePerms(User u) {
		LoginSession s = sm.newLoginSession();
		s.setLoginUser(u);
		StringBuilder sb = new StringBuilder();
		for (Target t : Global.getDeviceManager().getAccessibleTargets(s.getId()))
			sb.append(sb.length() == 0 ? "" : " ").append(t.getActivePerm());
		return sb.toString();
	}

	@Test
	public void combineSkipsNullsAndConstrainsByKeepsCommonModes() {
		TargetPerm one = new TargetPerm((byte) 1);
		// combine ORs the non-null arguments, 1|8 = 9, and leaves them unchanged, as one still
		// holds 1; with only nulls it returns null.
		TargetPerm combined = TargetPerm.combine(null, one, null, new TargetPerm((byte) 8));
		assertEquals(9, combined.getPerm());
		assertEquals(1, one.getPerm());
		assertNull(TargetPerm.combine(null, null));

		// constrainsBy works in place on a copy of the constant: 15 & 6 = 6, then 6 & 8 = 0, which
		// is no access, while PERM_FULLACCESS stays 15.
		TargetPerm full = new TargetPerm(TargetPerm.PERM_FULLACCESS);
		full.constrainsBy((byte) 6);
		assertEquals(6, full.getPerm());
		assertEquals(15, TargetPerm.PERM_FULLACCESS.getPerm());
		full.constrainsBy((byte) 8);
		assertTrue(full.isNoAccess());
	}

	@Test
	public void aUserWithPermissionsRoundTripsThroughJson() throws Exception {
		// The user's fields are set directly after construction; its permissions are written under
		// perm.targetPermData as two maps of id to number, the same form WSInputUser reads back.
		FatUser fu = new FatUser(FatUser.ALL);
		fu.user = new User("7", "viewer", "", "pw", 1);
		fu.ugroupIds = new String[] { "2" };
		fu.perm = new PermissionsByUser();
		fu.perm.setTargetPerm(T1, new TargetPerm((byte) 9));
		fu.perm.setTGroupPerm("tg1", new TargetPerm((byte) 4));
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(fu);

		@SuppressWarnings("unchecked")
		Map<String, Object> tree = mapper.readValue(json, HashMap.class);
		assertEquals("{targetPermList={" + T1 + "=9}, tgroupPermList={tg1=4}}",
				((Map<String, Object>) tree.get("perm")).get("targetPermData").toString());

		WSInputUser in = mapper.readValue(json, WSInputUser.class);
		assertEquals("viewer", in.user.getName());
		assertEquals(9, in.perm.getTargetPerm(T1).getPerm());
		assertEquals(4, in.perm.getTGroupPerm("tg1").getPerm());
		// Only T1 is a target entry; tg1 is held separately as a target-group entry.
		assertEquals(1, in.perm.getTargetPerms().size());
	}
}
