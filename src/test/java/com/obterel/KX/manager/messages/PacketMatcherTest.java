/*
 * Checks PacketMatcher's parsing of message formats: one matcher shared by several threads must
 * give each thread its own packet's fields, and 16-bit lengths from 32768 up must be read as
 * unsigned in packet bodies, V2 and S0 fields and frame headers.
 */
package com.obterel.KX.manager.messages;

import static org.junit.Assert.assertEquals;

import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.commands.GetPropResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.io.ByteArrayBuffer;
import org.junit.Test;

public class PacketMatcherTest {
	/**
	 * CmdGetProperties reads the replies of every device with one matcher; devices that answer at
	 * once are parsed on their own connection threads at once.
	 */
	@Test
	public void oneMatcherParsesRepliesOfManyConnectionsAtOnce() throws Exception {
		// This single matcher is used by every thread below, as one command uses it for all
		// connections.
		PacketMatcher shared = new PacketMatcher("R2<rc>S0<properties>", GetPropResponse.class);
		ExecutorService connections = Executors.newFixedThreadPool(4);
		List<Future<String>> wrong = new ArrayList<Future<String>>();
		for (int t = 0; t < 4; t++) {
			String properties = "Name=device-" + t;
			MessagePacket reply = PacketMatcher.assembly("R2<rc>S0<properties>", 0x203, 0, properties);
			wrong.add(connections.submit(() -> {
				// Many parses per thread make interleaving likely, and the first wrong value is
				// returned so the test can show it.
				for (int i = 0; i < 20000; i++) {
					String parsed = ((GetPropResponse) shared.parse(reply)).properties;
					if (!properties.equals(parsed)) {
						return parsed + " parsed for " + properties;
					}
				}
				return null;
			}));
		}
		for (Future<String> f : wrong) {
			// Each future's result is null only when all 20000 of its parses matched.
			assertEquals(null, f.get());
		}
		connections.shutdown();
	}

	/** 16-bit lengths are unsigned: a packet body, a V2 field and an S0 string of 40000 bytes */
	@Test
	public void lengthsOf32768AndMoreAreRead() throws Exception {
		byte[] data = new byte[40000];
		char[] text = new char[40000];
		Arrays.fill(text, 'a');
		// 40000 lies above 32767, so a length read as signed would turn negative.
		MessagePacket body = PacketMatcher.assembly("V2I2S0I2", 0x203, data, data.length, 7, new String(text), 9);
		Object[] parsed = new PacketMatcher("V2I2S0I2").parse(body.getData(), body.getLength());
		assertEquals(40000, ((ByteArrayBuffer) parsed[0]).length());
		assertEquals((short) 7, parsed[1]);
		assertEquals(new String(text), parsed[2]);
		assertEquals((short) 9, parsed[3]);
		byte[] frame = new byte[16 + 40000];
		// Bytes 14 and 15 of the 16-byte frame header hold the body length, most significant byte
		// first: 0x9c40 is 40000, which read as a signed short would be -25536.
		frame[14] = (byte) 0x9c;
		frame[15] = 0x40;
		MessagePacket received = new MessagePacket(frame, 0, frame.length);
		assertEquals(40000, received.getLength());
		assertEquals(frame.length, received.size());
	}
}
