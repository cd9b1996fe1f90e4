package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obterel.KX.manager.RunningManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.websocket.client.WebSocketTransport;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Live events over CometD (a WebSocket client on /cometd) and the test endpoints that post events,
 * with the running program.
 */
public class CometdJobTest {
	@ClassRule
	public static final RunningManager manager = new RunningManager();
	private static WebSocketClientFactory factory;
	private static BayeuxClient client;

	@BeforeClass
	public static void start() throws Exception {
		factory = new WebSocketClientFactory();
		factory.getSslContextFactory().setTrustAll(true);
		factory.start();
		client = new BayeuxClient("https://127.0.0.1:" + manager.https + "/cometd", WebSocketTransport.create(null, factory));
		client.handshake();
		assertTrue(client.waitFor(20000, BayeuxClient.State.CONNECTED));
	}

	@AfterClass
	public static void stop() throws Exception {
		client.disconnect(2000);
		factory.stop();
	}

	/**
	 * Subscribes to the channel and waits until the server has confirmed it.
	 */
	private static BlockingQueue<Message> subscribe(String channel) throws Exception {
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
		final BlockingQueue<Message> reply = new LinkedBlockingQueue<Message>();
		client.getChannel(channel).subscribe(new ClientSessionChannel.MessageListener() {
			public void onMessage(ClientSessionChannel c, Message m) {
				messages.add(m);
			}
		}, new ClientSessionChannel.MessageListener() {
			public void onMessage(ClientSessionChannel c, Message m) {
				reply.add(m);
			}
		});
		Message confirmed = reply.poll(10, TimeUnit.SECONDS);
		assertTrue(confirmed != null && confirmed.isSuccessful());
		return messages;
	}

	private static Map<String, Object> next(BlockingQueue<Message> messages) throws Exception {
		Message m = messages.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event", m);
		return m.getDataAsMap();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aUserAddedIsSeenOnTheUserChannel() throws Exception {
		BlockingQueue<Message> users = subscribe("/user");
		manager.post("/ws/account/users", RunningManager.JSON.readTree("{\"user\":{\"name\":\"erin\",\"description\":\"d\",\"password\":\"pw\",\"role\":1}}"));
		Map<String, Object> event = next(users);
		assertEquals(8193, ((Number) event.get("et")).intValue());
		assertEquals("erin", ((Map<String, Object>) event.get("user")).get("name"));
	}

	@Test
	public void theTestEndpointsPostTheirEventsAndShowObjects() throws Exception {
		BlockingQueue<Message> targets = subscribe("/target");
		BlockingQueue<Message> rxs = subscribe("/rx");
		BlockingQueue<Message> system = subscribe("/system");
		manager.get("/ws/test/1");
		assertEquals("TGT0010", next(targets).get("subjectId"));
		manager.get("/ws/test/2");
		assertEquals("R0001", next(rxs).get("subjectId"));
		assertEquals(0, manager.put("/ws/test/sysmessage?msg=hello", null).get("ec").getIntValue());
		assertEquals("Session " + manager.sessionId + " says: hello.", next(system).get("sysmessage"));

		assertEquals("administrator", manager.get("/ws/test/object/users").get("resp").get("1").get("name").getTextValue());
		assertEquals(1, manager.get("/ws/test/object/nothing").get("ec").getIntValue());
	}
}
