/*
 * Subscribes to CometD channels through the RunningManager rule and checks that actions done over
 * REST, or through the test endpoints, arrive there as events. Each subscription is a queue of
 * messages; next() takes the next message, waiting up to COMETD_WAIT_SECONDS, and fails the test
 * if none comes. The upload test streams a multipart body slowly and counts the progress events
 * that arrive before the finished one.
 */
package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Message;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Live events over CometD (a WebSocket client on /cometd) and the test endpoints that post events,
 * with the running program.
 */
public class CometdJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	private static Map<String, Object> next(BlockingQueue<Message> messages) throws Exception {
		Message m = messages.poll(RunningManager.COMETD_WAIT_SECONDS, TimeUnit.SECONDS);
		assertNotNull("no event", m);
		return m.getDataAsMap();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aUserAddedIsSeenOnTheUserChannel() throws Exception {
		BlockingQueue<Message> users = manager.subscribe("/user");
		manager.post("/ws/account/users", RunningManager.JSON.readTree("{\"user\":{\"name\":\"erin\",\"description\":\"d\",\"password\":\"pw\",\"role\":1}}"));
		Map<String, Object> event = next(users);
		// The event data is a map: et is compared as a number, and the added user comes as a
		// nested map.
		assertEquals(8193, ((Number) event.get("et")).intValue());
		assertEquals("erin", ((Map<String, Object>) event.get("user")).get("name"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aClientsPublishOnAServerChannelIsRefusedAndReachesNoSubscriber() throws Exception {
		BlockingQueue<Message> ugroups = manager.subscribe("/ugroup");
		// Had the refused message been delivered, next() would take it first and find no ugroup in
		// it, so the test also shows it never reached the subscriber.
		assertFalse(manager.publish("/ugroup", Collections.singletonMap("et", 8210)).isSuccessful());
		manager.post("/ws/account/ugroups", RunningManager.JSON.readTree("{\"ugroup\":{\"name\":\"night shift\",\"description\":\"\"}}"));
		assertEquals("night shift", ((Map<String, Object>) next(ugroups).get("ugroup")).get("name"));
	}

	@Test
	public void theTestEndpointsPostTheirEventsAndShowObjects() throws Exception {
		BlockingQueue<Message> targets = manager.subscribe("/target");
		BlockingQueue<Message> rxs = manager.subscribe("/rx");
		BlockingQueue<Message> system = manager.subscribe("/system");
		// /ws/test/1 and /ws/test/2 each post one event, on /target and /rx, with fixed subject
		// ids; the system message quotes the session that sent it.
		manager.get("/ws/test/1");
		assertEquals("TGT0010", next(targets).get("subjectId"));
		manager.get("/ws/test/2");
		assertEquals("R0001", next(rxs).get("subjectId"));
		assertEquals(0, manager.put("/ws/test/sysmessage?msg=hello", null).get("ec").getIntValue());
		assertEquals("Session " + manager.sessionId + " says: hello.", next(system).get("sysmessage"));

		assertEquals("administrator", manager.get("/ws/test/object/users").get("resp").get("1").get("name").getTextValue());
		assertEquals(1, manager.get("/ws/test/object/nothing").get("ec").getIntValue());
		String admin = manager.sessionId;
		manager.sessionId = null;
		// With no session the object endpoint answers with error code 22; the saved session is put
		// back afterwards.
		assertEquals(22, manager.get("/ws/test/object/sessions").get("ec").getIntValue());
		manager.sessionId = admin;
	}

	@Test
	public void aSlowUploadReportsItsProgressOnTheWay() throws Exception {
		BlockingQueue<Message> uploads = manager.subscribe("/upload");
		// The session id goes in the query, and X-Progress-ID names the upload whose progress is
		// reported on /upload.
		HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + manager.https + "/ws/system/upgrade?X-Progress-ID=up1&sessionid="
				+ manager.sessionId).openConnection();
		byte[] head = "--b\r\nContent-Disposition: form-data; name=\"FirmwareFile\"; filename=\"f\"\r\n\r\n".getBytes(), tail = "\r\n--b--\r\n".getBytes();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		// Fixed-length streaming sends the bytes as they are written instead of buffering the
		// whole body, so the server sees the upload arrive over time; the length must match the
		// head, 200 blocks of 4096 bytes and the tail exactly.
		c.setFixedLengthStreamingMode(head.length + 200 * 4096 + tail.length);
		OutputStream out = c.getOutputStream();
		out.write(head);
		for (int i = 0; i < 200; i++) { // 4 KB each 5 ms: about a second, each part well under the 50 ms between two reports
			out.write(new byte[4096]);
			out.flush();
			Thread.sleep(5);
		}
		out.write(tail);
		out.close();
		assertEquals(200, c.getResponseCode());
		int between = 0;
		// Reads events until one has finished set to true, counting those before it with a
		// positive uploaded value; at least 5 show that progress was reported during the upload.
		for (Map<String, Object> e = next(uploads); !Boolean.TRUE.equals(e.get("finished")); e = next(uploads)) {
			between += ((Number) e.get("uploaded")).longValue() > 0 ? 1 : 0;
		}
		assertTrue("progress reports before the end: " + between, between >= 5);
	}
}
