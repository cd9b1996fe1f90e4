package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obterel.KX.manager.RunningManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
		while (running() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertFalse("a process of the program is left", running());
	}

	/**
	 * Whether a process runs in the program's folder.
	 */
	private static boolean running() {
		File[] procs = new File("/proc").listFiles();
		for (File p : procs == null ? new File[0] : procs) {
			try {
				if (Files.readSymbolicLink(new File(p, "cwd").toPath()).equals(manager.dir.toPath())) {
					return true;
				}
			} catch (IOException e) {
				// not a process, or gone
			}
		}
		return false;
	}
}
