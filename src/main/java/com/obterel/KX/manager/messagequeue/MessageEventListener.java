/*
 * Callbacks for a complete received packet and for a received header.
 */
package com.obterel.KX.manager.messagequeue;

public interface MessageEventListener {
	public int onReceivePacket(MessagePacket msg);	// return 0
	public int onReceiveHeader(MessagePacket msg);
}
