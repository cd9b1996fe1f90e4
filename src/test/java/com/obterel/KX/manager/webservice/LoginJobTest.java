/*
 * Logs in with the administrator's credentials, checks that a session call returns 0, logs out,
 * and checks that the same call and a login with a wrong password both get a non-zero error code.
 */
package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.obterel.KX.manager.RunningManager;

import org.codehaus.jackson.JsonNode;
import org.junit.ClassRule;
import org.junit.Test;

public class LoginJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	@Test
	public void administratorLogsInAndOutAndAWrongPasswordIsRefused() throws Exception {
		assertEquals(0, manager.login("administrator", "password").get("ec").getIntValue());
		JsonNode para = manager.get("/ws/system/loginpara");
		assertEquals(0, para.get("ec").getIntValue());
		assertEquals(0, manager.get("/ws/system/logout").get("ec").getIntValue());
		// After logout the same session id no longer gets 0 for this call.
		assertNotEquals(0, manager.get("/ws/system/loginpara").get("ec").getIntValue());
		assertNotEquals(0, manager.login("administrator", "wrong").get("ec").getIntValue());
	}
}
