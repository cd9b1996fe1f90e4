/*
 * Drives sessions, the system log and the global settings of one running manager over its REST
 * API. Every test of the class shares the instance the class rule starts and logs in as
 * administrator first. The settings test leaves the program listening on HTTP port 8081.
 */
package com.obterel.KX.manager.webservice;

import static com.obterel.KX.manager.RunningManager.ec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;
import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.util.OSMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Sessions, the system log and the global settings through the REST API of the running program.
 */
public class SystemJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	@Test
	public void sessionsAreListedAndAnotherOneIsKilledButNotOnesOwn() throws Exception {
		// Clearing sessionId between two logins gives two sessions. The first id is kept in other,
		// so that session can be killed while the second stays in use.
		manager.login("administrator", "password");
		String other = manager.sessionId;
		manager.sessionId = null;
		manager.login("administrator", "password");
		JsonNode sessions = manager.get("/ws/sessions").get("resp").get("sessions");
		int own = -1, victim = -1;
		for (JsonNode s : sessions) {
			String masked = s.get("id").getTextValue();
			// The listed id is masked, and only its part after the last '*' is compared, as the
			// end of the full id: for "****9f3c" that is "9f3c". With no '*', lastIndexOf gives -1
			// and the whole id is compared.
			if (manager.sessionId.endsWith(masked.substring(masked.lastIndexOf('*') + 1))) {
				own = s.get("handle").getIntValue();
			} else if (other.endsWith(masked.substring(masked.lastIndexOf('*') + 1))) {
				victim = s.get("handle").getIntValue();
			}
		}
		assertTrue(own != -1 && victim != -1);

		// Killing one's own session is refused with 27, and a delete naming no session gets 13.
		assertEquals(27, ec(manager.delete("/ws/sessions?sessions=" + own)));
		assertEquals(13, ec(manager.delete("/ws/sessions")));
		JsonNode left = manager.delete("/ws/sessions?sessions=" + victim);
		// The trailing comma keeps a handle of 1 from matching "handle":12 and the like.
		assertFalse(left.get("resp").get("sessions").toString().contains("\"handle\":" + victim + ","));
		String mine = manager.sessionId;
		// The killed session's id now gets 1, while the surviving one still gets 0.
		manager.sessionId = other;
		assertEquals(1, ec(manager.get("/ws/system/loginpara")));
		manager.sessionId = mine;
		assertEquals(0, ec(manager.get("/ws/system/loginpara")));
	}

	@Test
	public void logsAreQueriedExportedAndClearedAfterTheExport() throws Exception {
		manager.login("administrator", "password");
		JsonNode found = manager.get("/ws/system/logs?pattern=login%20succeeded").get("resp");
		assertTrue(found.get("total").getIntValue() > 0);
		assertTrue(found.get("logs").get(0).get("content").getTextValue().contains("User login succeeded(username=administrator)"));
		JsonNode page = manager.get("/ws/system/logs?startCount=0&endCount=1").get("resp");
		assertEquals(1, page.get("logs").size());
		assertTrue(page.get("total").getIntValue() > 1);

		// clearBefore lies a minute ahead, so every entry written so far falls before it and is
		// cleared once the export is made. Afterwards one entry, of type 4114, is left.
		String csv = new String(manager.call("GET", "/ws/system/exportlogs?clearBefore=" + (System.currentTimeMillis() + 60000), null, null),
				StandardCharsets.UTF_8);
		assertTrue(csv.startsWith("Time,User,Severity,Device,Log Information\n"));
		assertTrue(csv.contains(",administrator,Information,,User login succeeded(username=administrator)."));
		JsonNode after = manager.get("/ws/system/logs").get("resp");
		assertEquals(1, after.get("total").getIntValue());
		assertEquals(4114, after.get("logs").get(0).get("type").getIntValue());
	}

	@Test
	public void settingsAreChangedAndAPortChangeRestartsTheProgramOnTheNewPort() throws Exception {
		manager.login("administrator", "password");
		ObjectNode gs = (ObjectNode) manager.get("/ws/system/globalSettings").get("resp").get("GlobalSettings");
		gs.put("managerName", "Hall manager");
		gs.put("occupyTimeout", 9);
		assertEquals(0, ec(manager.put("/ws/system/globalSettings", gs)));
		JsonNode read = manager.get("/ws/system/globalSettings").get("resp").get("GlobalSettings");
		assertEquals("Hall manager", read.get("managerName").getTextValue());
		assertEquals(9, read.get("occupyTimeout").getIntValue());
		gs.put("defaultPerm", 4);
		assertEquals(0, ec(manager.put("/ws/system/globalSettings", gs)));
		assertEquals(4, manager.get("/ws/system/globalSettings").get("resp").get("GlobalSettings").get("defaultPerm").getIntValue());
		// The edited JSON, read into a GlobalSettings and cloned into a fresh one, must still
		// carry defaultPerm 4.
		GlobalSettings copy = new GlobalSettings();
		copy.clone(OSMapper.fromJson(GlobalSettings.class, gs.toString()));
		assertEquals(4, copy.getDefaultPerm());

		gs.put("http", 8081);
		// The new http port goes out with updateFlag=beeper. The test then expects the program
		// back on 8081 within the 60000 passed to awaitRestart.
		assertEquals(0, ec(manager.put("/ws/system/globalSettings?updateFlag=beeper", gs)));
		manager.awaitRestart(60000);
		assertEquals(8081, manager.get("/ws/system/globalSettings").get("resp").get("GlobalSettings").get("http").getIntValue());
		assertEquals("Hall manager", manager.get("/ws/system/loginpara").get("resp").get("GlobalSettings").get("managerName").getTextValue());
		assertTrue(answers(8081));
		assertFalse(answers(8080));
	}

	/**
	 * Any HTTP answer, whatever its status, means something listens on the port. An IOException,
	 * as from a refused connection, means nothing does. Redirects are not followed, so the answer
	 * comes from this port itself.
	 */
	private static boolean answers(int httpPort) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/ws/system/loginpara").openConnection();
			c.setInstanceFollowRedirects(false);
			c.getResponseCode();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
