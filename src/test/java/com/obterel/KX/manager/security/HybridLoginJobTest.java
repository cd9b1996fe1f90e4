/*
 * Logs users in through POST /ws/system/login against local accounts and against LDAP, RADIUS and
 * TACACS+ servers running on loopback. Each remote test writes ANMS settings with only its
 * back-end switched on, so the order of tests does not matter. assertLogin logs the user in, logs
 * the administrator in again and returns the user's record as the administrator sees it, which the
 * tests use to check that remote users are not local and carry their groups.
 */
package com.obterel.KX.manager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.obterel.KX.manager.RunningManager;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.spi.LoginModule;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.ClassRule;
import org.junit.Test;

import tacacs.TacacsServer;

/**
 * POST /ws/system/login through each service of HybridLoginService: local users, and users known
 * only to slapd, freeradius or the TACACS+ stand-in, each switched on by PUT /ws/system/ANMS.
 */
public class HybridLoginJobTest {
	/**
	 * The settings stay as the last test left them, which is why each remote test switches on only
	 * its own back-end.
	 */
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	@Test
	public void aChangedLocalPasswordTakesEffectAtOnce() throws Exception {
		ObjectNode olga = json("name", "olga", "description", "", "password", "first-pass", "role", 1);
		String id = manager.post("/ws/account/users", json("user", olga)).get("resp").get("id").getTextValue();
		assertLogin("olga", "first-pass");

		ObjectNode change = json("oldPassword", "first-pass", "newPassword", "second-pass");
		assertEquals(0, manager.put("/ws/account/users/" + id + "/password", change).get("ec").getIntValue());
		assertLogin("olga", "second-pass");
		// The old password must be refused right after the change, not only the new one accepted.
		assertNotEquals(0, manager.login("olga", "first-pass").get("ec").getIntValue());
	}

	@Test
	public void anLdapUserLogsInWithItsGroup() throws Exception {
		ObjectNode group = json("ugroup", json("name", "operators", "description", ""));
		String groupId = manager.post("/ws/account/ugroups", group).get("resp").get("id").getTextValue();
		// The directory holds the base entry, the user lena and a group operators with lena as
		// member, whose name matches the local group made above.
		try (LoopbackServer slapd = LoopbackServer.slapd("admin-pass", "dn: dc=kx,dc=test\nobjectClass: dcObject\n"
				+ "objectClass: organization\ndc: kx\no: kx\n\n"
				+ "dn: uid=lena,dc=kx,dc=test\nobjectClass: inetOrgPerson\nuid: lena\ncn: Lena\nsn: L\nuserPassword: ldap-pass\n\n"
				+ "dn: cn=operators,dc=kx,dc=test\nobjectClass: groupOfNames\ncn: operators\nmember: uid=lena,dc=kx,dc=test\n")) {
			ObjectNode anms = anmsWithOnly("LDAP");
			((ObjectNode) anms.get("Authentication").get("LDAP")).putAll(json("LDAPServer", server(slapd.port), "BaseDN", "dc=kx,dc=test",
					"SearchDN", "dc=kx,dc=test", "Username", "admin", "Password", "admin-pass"));
			assertEquals(0, manager.put("/ws/system/ANMS", anms).get("ec").getIntValue());

			JsonNode lena = assertLogin("lena", "ldap-pass");
			assertFalse(lena.get("user").get("local").getBooleanValue());
			// The group found in the directory is mapped to the local group of the same name.
			assertEquals(groupId, lena.get("ugroupIds").get(0).getTextValue());
			assertNotEquals(0, manager.login("lena", "wrong").get("ec").getIntValue());
		}
	}

	@Test
	public void aRadiusUserLogsIn() throws Exception {
		try (LoopbackServer radius = LoopbackServer.freeradius("radius-secret", "rita Cleartext-Password := \"radius-pass\"\n")) {
			ObjectNode anms = anmsWithOnly("Radius");
			((ObjectNode) anms.get("Authentication").get("Radius")).putAll(json("RadServer1", server(radius.port),
					"Secret", "radius-secret", "RetryTimes", 0, "Timeout", 3));
			assertEquals(0, manager.put("/ws/system/ANMS", anms).get("ec").getIntValue());

			assertFalse(assertLogin("rita", "radius-pass").get("user").get("local").getBooleanValue());
			assertNotEquals(0, manager.login("rita", "wrong").get("ec").getIntValue());
		}
	}

	@Test
	public void aTacacsUserLogsInUntilTacacsIsSwitchedOff() throws Exception {
		Map<String, String> users = new LinkedHashMap<String, String>();
		users.put("tina", "tacacs-pass");
		// a name longer than a local user's may be
		users.put("tina.with.a.name.longer.than.thirty-two", "tacacs-pass");
		TacacsServer tacacs = new TacacsServer(0, "tacacs-key", users);
		tacacs.start();
		try {
			ObjectNode anms = anmsWithOnly("TACACS");
			((ObjectNode) anms.get("Authentication").get("TACACS")).putAll(json("TACServer1", server(tacacs.getPort()),
					"Secret1", "tacacs-key"));
			assertEquals(0, manager.put("/ws/system/ANMS", anms).get("ec").getIntValue());

			assertFalse(assertLogin("tina", "tacacs-pass").get("user").get("local").getBooleanValue());
			assertNotEquals(0, manager.login("tina", "wrong").get("ec").getIntValue());
			assertEquals(1, manager.login("tina.with.a.name.longer.than.thirty-two", "tacacs-pass").get("ec").getIntValue());

			// "none" matches no back-end, so this switches all three off.
			assertEquals(0, manager.put("/ws/system/ANMS", anmsWithOnly("none")).get("ec").getIntValue());
			assertNotEquals(0, manager.login("tina", "tacacs-pass").get("ec").getIntValue());
		} finally {
			tacacs.stop();
		}
	}

	@Test
	public void aRemoteLoginModuleIsFreedWhenItsLoginEnds() throws Exception {
		// JAAS makes a module for each login and ends the login with commit or abort.
		for (int i = 0; i < 6; i++) {
			// Modules rotate through LDAP, RADIUS and TACACS; the first three are aborted and the
			// last three committed, so each class is tested with both ways a login ends.
			LoginModule module = i % 3 == 0 ? new KELdapLoginModule() : i % 3 == 1 ? new KERadiusLoginModule() : new KETacacsLoginModule();
			if (i < 3) {
				module.abort();
			} else {
				module.commit();
			}
			WeakReference<LoginModule> ref = new WeakReference<LoginModule>(module);
			module = null;
			// Up to 50 collections with 20 ms pauses give the module time to be collected;
			// anything still holding it leaves the reference set.
			for (int gc = 0; gc < 50 && ref.get() != null; gc++) {
				System.gc();
				Thread.sleep(20);
			}
			assertNull("still held: module " + i, ref.get());
		}
	}

	/**
	 * The stored ANMS settings (GET /ws/system/ANMS) with only the named back-end switched on.
	 */
	private static ObjectNode anmsWithOnly(String backEnd) throws Exception {
		// The stored tree is changed in place and returned for the caller to add server settings
		// before the PUT.
		ObjectNode anms = (ObjectNode) manager.get("/ws/system/ANMS").get("resp");
		JsonNode auth = anms.get("Authentication");
		((ObjectNode) auth.get("LDAP")).put("LDAPEnable", backEnd.equals("LDAP"));
		((ObjectNode) auth.get("Radius")).put("RadEnable", backEnd.equals("Radius"));
		((ObjectNode) auth.get("TACACS")).put("TACEnable", backEnd.equals("TACACS"));
		return anms;
	}

	private static ObjectNode server(int port) {
		return json("Host", "127.0.0.1", "Port", port);
	}

	/**
	 * Names and values alternate, and the linked map keeps their order; an odd count throws on the
	 * missing value.
	 */
	private static ObjectNode json(Object... namesAndValues) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return RunningManager.JSON.valueToTree(map);
	}

	/**
	 * Logs the user in, then the administrator again; returns the user as the administrator sees
	 * it (GET /ws/account/users/{id}: user, ugroupIds).
	 */
	private static JsonNode assertLogin(String name, String password) throws Exception {
		assertEquals(0, manager.login(name, password).get("ec").getIntValue());
		// The administrator logs in again after the user, since reading the user list below needs
		// the administrator.
		assertEquals(0, manager.login("administrator", "password").get("ec").getIntValue());
		for (JsonNode u : manager.get("/ws/account/users").get("resp").get("Users")) {
			if (u.get("name").getTextValue().equals(name)) {
				return manager.get("/ws/account/users/" + u.get("id").getTextValue()).get("resp");
			}
		}
		// A user missing from the list fails the test, even if its login succeeded.
		throw new AssertionError(name + " is no user of the manager");
	}
}
