package com.calvilin.tacacs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tacacs.TacacsServer;

/**
 * An ASCII login against the TACACS+ stand-in on a loopback port.
 */
public class TACACSClientTest {
	private TacacsServer server;

	@Before
	public void setUp() throws Exception {
		server = new TacacsServer(0, "testkey", Collections.singletonMap("alice", "secret1"));
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void rightPasswordPassesWrongPasswordFails() throws Exception {
		TACACSClient client = new TACACSClient("127.0.0.1", server.getPort(), "testkey", 3000);
		assertTrue(client.login("alice", "secret1"));
		assertFalse(client.login("alice", "secret2"));
	}
}
