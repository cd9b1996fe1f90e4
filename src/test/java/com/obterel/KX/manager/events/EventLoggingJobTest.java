/*
 * Tests that the manager sends log entries to syslog and e-mail according to the ANMS settings.
 * The helper putANMS reads the stored settings, changes one section and writes all of it back.
 * Each test switches an output on, causes entries at chosen levels, checks what the local receiver
 * got, then switches the output off and checks that nothing more arrives.
 */
package com.obterel.KX.manager.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obterel.KX.manager.RunningManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.FixMethodOrder;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The syslog and e-mail settings of PUT /ws/system/ANMS send the program's log entries
 * to a syslog receiver and an SMTP server on 127.0.0.1. The e-mail test shuts the manager down
 * (its ERROR entry), so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventLoggingJobTest {
	/**
	 * The tests share one manager, and names sort the e-mail test after the syslog test because it
	 * starts a shutdown.
	 */
	@ClassRule
	public static final RunningManager manager = new RunningManager();

	/**
	 * GET /ws/system/ANMS, section ANMS.<settings> changed by the given name/value pairs, PUT back.
	 */
	private static void putANMS(String settings, Object... pairs) throws Exception {
		// The tests log in with wrong passwords between changes, so the administrator logs in
		// again before each read and write.
		manager.login("administrator", "password");
		JsonNode anms = manager.get("/ws/system/ANMS").get("resp");
		// The section is changed in place inside the whole settings tree, so the other sections
		// are sent back as stored.
		ObjectNode section = (ObjectNode) anms.get("ANMS").get(settings);
		for (int i = 0; i < pairs.length; i += 2) {
			section.put((String) pairs[i], RunningManager.JSON.valueToTree(pairs[i + 1]));
		}
		assertEquals(0, manager.put("/ws/system/ANMS", anms).get("ec").getIntValue());
	}

	private static int freePort() throws Exception {
		// The port is only free at the moment of closing; GreenMail binds it right after.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Datagrams received until one contains the mark or the wait runs out.
	 */
	private static String receiveUntil(DatagramSocket socket, String mark, int ms) throws Exception {
		StringBuilder all = new StringBuilder();
		long end = System.currentTimeMillis() + ms;
		byte[] buf = new byte[4096];
		while (!all.toString().contains(mark) && System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			// The timeout is the time left, and at least 1 ms, because a timeout of 0 would make
			// receive wait forever.
			socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				// A timeout ends the wait and returns whatever datagrams came in.
				break;
			}
			all.append(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).append('\n');
		}
		return all.toString();
	}

	@Test
	public void a_syslogGetsEntriesFromItsLevelUpUntilSwitchedOff() throws Exception {
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			putANMS("SysLogSettings", "SysLogEnable", true, "SyslogLevel", "WARN", "Host", "127.0.0.1", "Port",
					receiver.getLocalPort());
			// The info entry must not pass the WARN level, so its mark must be missing from what
			// arrives.
			manager.request("PUT", "/ws/test/sysmessage?msg=infomark", null, null);
			// A failed login writes the warning entry whose text carries the user name as a mark.
			manager.login("warnmark1", "wrong");
			String got = receiveUntil(receiver, "User login failed(username=warnmark1)", 10000);
			assertTrue(got, got.contains("User login failed(username=warnmark1)"));
			assertFalse(got, got.contains("infomark"));

			putANMS("SysLogSettings", "SysLogEnable", false);
			manager.login("warnmark2", "wrong");
			// With syslog off, nothing with the second mark may arrive within 2 seconds.
			got = receiveUntil(receiver, "warnmark2", 2000);
			assertFalse(got, got.contains("warnmark2"));
		} finally {
			receiver.close();
		}
	}

	@Test
	public void b_anErrorEntryIsMailedAtOnceUntilEmailIsSwitchedOff() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			putANMS("SMTPSettings", "SMTPEnable", true, "SMTPLogLevel", "ERROR", "SMTPServer", "127.0.0.1", "SMTPPort",
					smtp.getSmtp().getPort(), "SMTPAuthEnable", false, "SMTPFrom", "manager@kx.test", "SMTPTo",
					"admin@kx.test");
			// the ERROR entry "System will be shutdown in 60 seconds." (the process ends later)
			assertEquals(0, manager.get("/ws/system/shutdown?delay=60000").get("ec").getIntValue());
			// On a time-out, the failure shows the manager's log.
			assertTrue(manager.log(), smtp.waitForIncomingEmail(20000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("manager@kx.test", mail.getFrom()[0].toString());
			assertEquals("admin@kx.test", mail.getAllRecipients()[0].toString());
			assertTrue(mail.getSubject(), mail.getSubject().contains("System will be shutdown in 60 seconds."));

			putANMS("SMTPSettings", "SMTPEnable", false);
			assertEquals(0, manager.get("/ws/system/shutdown?delay=60000").get("ec").getIntValue());
			// With e-mail off, the second shutdown must not bring the count of mails to 2 within 3
			// seconds.
			assertFalse(smtp.waitForIncomingEmail(3000, 2));
		} finally {
			smtp.stop();
		}
	}
}
