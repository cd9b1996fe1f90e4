/*
 * Contract for objects that convert themselves to and from a raw byte array.
 */
package com.obterel.KX.manager.messages;

public interface KESerialable {
	public byte[] toBytes();
	public void fromBytes(byte[] buf);
}
