package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.obterel.KX.manager.RunningManager;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginJobTest {
	private static RunningManager manager;

	@BeforeClass
	public static void start() throws Exception {
		manager = new RunningManager(new String[0]).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		manager.close();
	}

	@Test
	public void administratorLogsInAndOutAndAWrongPasswordIsRefused() throws Exception {
		assertEquals(0, manager.login("administrator", "password").get("ec").getIntValue());
		JsonNode para = manager.get("/ws/system/loginpara");
		assertEquals(0, para.get("ec").getIntValue());
		assertEquals(0, manager.get("/ws/system/logout").get("ec").getIntValue());
		assertNotEquals(0, manager.get("/ws/system/loginpara").get("ec").getIntValue());
		assertNotEquals(0, manager.login("administrator", "wrong").get("ec").getIntValue());
	}
}
