/*
 * Checks the one-instance lock: the first registration wins, a second one is refused and the first
 * instance's listener is told, and close frees the lock at once. The latch catches the listener
 * call, which may come on another thread.
 */
package com.obterel.KX.manager.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ApplicationInstanceManagerTest {
	@Test
	public void secondInstanceIsRefusedAndTheFirstIsTold() throws Exception {
		final CountDownLatch told = new CountDownLatch(1);
		assertTrue(ApplicationInstanceManager.registerInstance());
		try {
			ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {
				public void newInstanceCreated() {
					told.countDown();
				}
			});
			// This second registration, in the same process, stands for a second instance
			// starting.
			assertFalse(ApplicationInstanceManager.registerInstance());
			assertTrue(told.await(5, TimeUnit.SECONDS));
		} finally {
			ApplicationInstanceManager.close();
		}
		// close frees the lock at once, so a restarted process can take it
		assertTrue(ApplicationInstanceManager.registerInstance());
		// Closing again keeps the lock from staying held after the test.
		ApplicationInstanceManager.close();
	}
}
