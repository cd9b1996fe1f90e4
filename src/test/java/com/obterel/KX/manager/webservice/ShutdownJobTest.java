package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Restarting and then shutting down the running program from the REST API.
 */
public class ShutdownJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	@Test
	public void theProgramRestartsAndThenShutsDown() throws Exception {
		assertEquals(0, manager.get("/ws/system/shutdown?delay=0&reboot=true").get("ec").getIntValue());
		manager.awaitRestart(60000);
		assertEquals(0, manager.get("/ws/system/loginpara").get("ec").getIntValue());

		assertEquals(0, manager.get("/ws/system/shutdown?delay=0").get("ec").getIntValue());
		manager.awaitDown(30000);
		long end = System.currentTimeMillis() + 30000;
		while (!manager.processes().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue("a process of the program is left", manager.processes().isEmpty());

		// a class path with a space in it (the lite edition's folder) is passed on whole
		try (RunningManager lite = new RunningManager().lite().start()) {
			assertEquals(0, lite.get("/ws/system/shutdown?delay=0&reboot=true").get("ec").getIntValue());
			lite.awaitRestart(60000);
		}
	}
}
