/*
 * Manages users and user groups over HTTP against one running program that the RunningManager rule
 * starts for the class, and whose session id the rule sends with each call. Replies are JSON, with
 * an error code read by ec() and the data under resp. Each test deletes the users and groups it
 * creates, because every test in the class shares the program and its data. Tests that log in as
 * another user swap manager.sessionId out and put the saved id back.
 */
package com.obterel.KX.manager.webservice;

import static com.obterel.KX.manager.RunningManager.ec;
import static com.obterel.KX.manager.RunningManager.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import org.codehaus.jackson.JsonNode;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Users and user groups through the REST API of the running program.
 */
public class AccountJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	@Test
	public void usersAreAddedChangedGivenANewPasswordAndRemoved() throws Exception {
		// The new user's id comes back as resp.id and is used in every later path.
		JsonNode added = manager.post("/ws/account/users",
				json("{\"user\":{\"name\":\"bob\",\"description\":\"d\",\"password\":\"pw\",\"role\":1}}"));
		String id = added.get("resp").get("id").getTextValue();
		assertEquals("bob", manager.get("/ws/account/users/" + id).get("resp").get("user").get("name").getTextValue());
		assertTrue(manager.get("/ws/account/users").get("resp").get("Users").toString().contains("\"bob\""));

		// This change carries no password, yet the password change below still accepts the old
		// one, so the PUT leaves the password as it was.
		JsonNode changed = manager.put("/ws/account/users/" + id,
				json("{\"user\":{\"id\":\"" + id + "\",\"name\":\"bob2\",\"description\":\"e\",\"role\":1}}"));
		assertEquals("bob2", changed.get("resp").get("name").getTextValue());
		assertEquals("e", manager.get("/ws/account/users/" + id).get("resp").get("user").get("description").getTextValue());

		assertEquals(0, ec(manager.put("/ws/account/users/" + id + "/password", json("{\"oldPassword\":\"pw\",\"newPassword\":\"pw2\"}"))));
		// With the session id cleared the two logins run on their own; only the new password gives
		// 0, and the saved session is put back afterwards.
		String admin = manager.sessionId;
		manager.sessionId = null;
		assertEquals(0, ec(manager.login("bob2", "pw2")));
		assertEquals(1, ec(manager.login("bob2", "pw")));
		manager.sessionId = admin;

		// Delete answers with the removed user; a later GET of the same id gets error code 3.
		assertEquals("bob2", manager.delete("/ws/account/users/" + id).get("resp").get("user").get("name").getTextValue());
		assertEquals(3, ec(manager.get("/ws/account/users/" + id)));
	}

	@Test
	public void ownPreferencesAreChangedAndReset() throws Exception {
		// User 1's language and hotkey are set from query parameters with no body; setDefault
		// brings the language back to en, and a new GET shows this was stored.
		assertEquals(0, ec(manager.put("/ws/account/users/1/preferences?language=de&hotkey=2", null)));
		JsonNode prefs = manager.get("/ws/account/users/1/preferences").get("resp").get("preferences");
		assertEquals("de", prefs.get("language").getTextValue());
		assertEquals(2, prefs.get("hotkey").getIntValue());
		JsonNode reset = manager.put("/ws/account/users/1/preferences/setDefault", null).get("resp").get("preferences");
		assertEquals("en", reset.get("language").getTextValue());
		assertEquals("en", manager.get("/ws/account/users/1/preferences").get("resp").get("preferences").get("language").getTextValue());
	}

	@Test
	public void userGroupsAreAddedGivenMembersChangedAndRemoved() throws Exception {
		String gid = manager.post("/ws/account/ugroups", json("{\"ugroup\":{\"name\":\"staff\",\"description\":\"d\"}}"))
				.get("resp").get("id").getTextValue();
		// The user is created already in the group through ugroupIds, and both sides show the
		// link: the group's members and the user's ugroupIds.
		String uid = manager.post("/ws/account/users",
				json("{\"user\":{\"name\":\"carl\",\"description\":\"d\",\"password\":\"pw\",\"role\":1},\"ugroupIds\":[\"" + gid + "\"]}"))
				.get("resp").get("id").getTextValue();
		assertEquals("[\"" + uid + "\"]", manager.get("/ws/account/ugroups/" + gid).get("resp").get("ugroup").get("members").toString());
		assertEquals("[\"" + gid + "\"]", manager.get("/ws/account/users/" + uid).get("resp").get("ugroupIds").toString());

		// The member list is sent again with the new name and description, and the GET below shows
		// the membership kept.
		manager.put("/ws/account/ugroups/" + gid,
				json("{\"ugroup\":{\"id\":\"" + gid + "\",\"name\":\"crew\",\"description\":\"e\",\"members\":[\"" + uid + "\"]}}"));
		JsonNode group = manager.get("/ws/account/ugroups/" + gid).get("resp").get("ugroup");
		assertEquals("crew", group.get("name").getTextValue());
		assertEquals("[\"" + uid + "\"]", group.get("members").toString());
		assertTrue(manager.get("/ws/account/ugroups").get("resp").get("UGroups").toString().contains("\"crew\""));

		// Deleting the group clears it from its member's ugroupIds; the user is then removed as
		// well.
		assertEquals("crew", manager.delete("/ws/account/ugroups/" + gid).get("resp").get("ugroup").get("name").getTextValue());
		assertEquals("[]", manager.get("/ws/account/users/" + uid).get("resp").get("ugroupIds").toString());
		manager.delete("/ws/account/users/" + uid);
	}

	@Test
	public void aNonAdministratorsWebSessionIsDropped() throws Exception {
		String uid = manager.post("/ws/account/users",
				json("{\"user\":{\"name\":\"dora\",\"description\":\"d\",\"password\":\"pw\",\"role\":1}}")).get("resp").get("id").getTextValue();
		String admin = manager.sessionId;
		manager.sessionId = null;
		assertEquals(0, ec(manager.login("dora", "pw")));
		// After 1.5 s the new user's session answers with error code 1, and the log, read in the
		// saved session, holds an Unauthorized entry naming the user.
		Thread.sleep(1500);
		assertEquals(1, ec(manager.get("/ws/system/loginpara")));
		manager.sessionId = admin;
		assertTrue(manager.get("/ws/system/logs?pattern=Unauthorized").toString().contains("username=dora"));
		manager.delete("/ws/account/users/" + uid);
	}
}
