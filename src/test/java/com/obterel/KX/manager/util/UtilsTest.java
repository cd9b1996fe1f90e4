/*
 * Checks that device ids convert between bytes, hex strings and numbers, and that device property
 * strings are parsed.
 */
package com.obterel.KX.manager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obterel.KX.manager.serviceInterface.Properties;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void deviceIdBytesAndHexIdRoundTrip() {
		// 0xBC, 0x80 and 0xFF are negative as Java bytes, so they check that each byte prints as
		// two unsigned hex digits; lower-case hex must parse to the same bytes.
		byte[] id = { 0x00, 0x1A, (byte) 0xBC, 0x7F, (byte) 0x80, (byte) 0xFF, 0x01, 0x02 };
		String hex = Utils.hexToString(id);
		assertEquals("001ABC7F80FF0102", hex);
		assertArrayEquals(id, Utils.stringToHex(hex));
		assertArrayEquals(id, Utils.stringToHex(hex.toLowerCase()));
		assertEquals(String.format("%016X", 42), Utils.idToHexString(42));
		assertEquals(42, Utils.idToInt(Utils.idToHexString(42)));
	}

	@Test
	public void devicePropertiesSplitAtTheFirstEquals() {
		// Pairs are separated by a backslash and split at the first '=', so Name keeps "RX=1" and
		// Empty maps to an empty string.
		Properties p = new Properties("Name=RX=1\\ManagerIP=127.0.0.1\\Empty=", false);
		assertEquals("RX=1", p.get("Name"));
		assertEquals("127.0.0.1", p.get("ManagerIP"));
		assertEquals("", p.get("Empty"));
	}
}
