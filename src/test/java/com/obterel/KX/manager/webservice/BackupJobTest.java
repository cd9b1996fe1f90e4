/*
 * Checks through the REST API that a configuration backup taken with a password brings back the
 * user list of its time, and only when restored with that same password. One user is added before
 * the backup and one after it: a wrong password leaves the later user in place, while the right
 * one restarts the program with the earlier list.
 */
package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Backing up the configuration and restoring it (which restarts the program) through the REST API.
 */
public class BackupJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	private static String users() throws Exception {
		return manager.get("/ws/account/users").get("resp").get("Users").toString();
	}

	@Test
	public void aBackupIsRestoredOnlyWithItsPasswordAndTheProgramRestartsWithIt() throws Exception {
		manager.post("/ws/account/users", RunningManager.JSON.readTree("{\"user\":{\"name\":\"kept\",\"description\":\"d\",\"password\":\"pw\",\"role\":1}}"));
		// call() returns the raw reply body, here the backup file; its password goes in the query.
		byte[] backup = manager.call("GET", "/ws/system/backup?Get_Password=secret", null, null);
		assertTrue(backup.length > 0);
		manager.post("/ws/account/users", RunningManager.JSON.readTree("{\"user\":{\"name\":\"later\",\"description\":\"d\",\"password\":\"pw\",\"role\":1}}"));

		assertEquals("Failed", new String(manager.multipart("/ws/system/restore", "Set_Password", "wrong", "ConfigFile", backup), StandardCharsets.UTF_8));
		assertTrue(users().contains("\"later\""));

		assertEquals("Succeeded", new String(manager.multipart("/ws/system/restore", "Set_Password", "secret", "ConfigFile", backup), StandardCharsets.UTF_8));
		// The restore restarts the program, so users are read only once awaitRestart() sees it
		// back, within 60 s.
		manager.awaitRestart(60000);
		assertTrue(users().contains("\"kept\""));
		assertFalse(users().contains("\"later\""));
	}
}
