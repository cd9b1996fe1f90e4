/*
 * Compares CNetwork's view of the host's IPv4 interfaces with the JDK's own interface list. For
 * every address CNetwork reports, its netmask must have as many set bits as the prefix the JDK
 * gives, and every interface CNetwork counts must be matched exactly once.
 */
package com.obterel.KX.manager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Test;

/**
 * The scan of this host's interfaces (the manager needs one with an IPv4 address to start).
 */
public class CNetworkTest {
	@Test
	public void eachFoundAddressHasTheNetmaskOfItsPrefix() throws Exception {
		CNetwork net = new CNetwork();
		assertTrue("no interface with an IPv4 address", net.getNICNumber() > 0);
		int checked = 0;
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
				if (ia.getAddress().equals(net.getIPV4(nic.getName()))) {
					InetAddress mask = net.getNetmaskV4(nic.getName());
					assertNotNull(nic.getName(), mask);
					assertEquals(ia.getNetworkPrefixLength(), Integer.bitCount(ByteBuffer.wrap(mask.getAddress()).getInt()));
					checked++;
				}
			}
		}
		// If any counted interface had no matching address in the JDK list, checked would fall
		// short.
		assertEquals(net.getNICNumber(), checked);
	}
}
