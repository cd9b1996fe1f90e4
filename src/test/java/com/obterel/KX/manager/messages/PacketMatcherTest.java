package com.obterel.KX.manager.messages;

import static org.junit.Assert.assertEquals;

import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.commands.GetPropResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class PacketMatcherTest {
	/**
	 * CmdGetProperties reads the replies of every device with one matcher; devices that answer at
	 * once are parsed on their own connection threads at once.
	 */
	@Test
	public void oneMatcherParsesRepliesOfManyConnectionsAtOnce() throws Exception {
		PacketMatcher shared = new PacketMatcher("R2<rc>S0<properties>", GetPropResponse.class);
		ExecutorService connections = Executors.newFixedThreadPool(4);
		List<Future<String>> wrong = new ArrayList<Future<String>>();
		for (int t = 0; t < 4; t++) {
			String properties = "Name=device-" + t;
			MessagePacket reply = PacketMatcher.assembly("R2<rc>S0<properties>", 0x203, 0, properties);
			wrong.add(connections.submit(() -> {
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
			assertEquals(null, f.get());
		}
		connections.shutdown();
	}
}
