/*
 * Two LoginSessions created without an HTTP request, on a manager with a started id manager, must
 * get different ids.
 */
package com.obterel.KX.manager.session;

import static org.junit.Assert.assertNotEquals;

import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.junit.Test;

public class LoginSessionTest {
	@Test
	public void sessionsWithoutARequestNeverShareAnId() throws Exception {
		HashSessionIdManager ids = new HashSessionIdManager();
		// The id manager is started, while the session manager itself is never started here.
		ids.start();
		KESessionManager manager = new KESessionManager();
		manager.setSessionIdManager(ids);
		assertNotEquals(new LoginSession(manager).getId(), new LoginSession(manager).getId());
	}
}
