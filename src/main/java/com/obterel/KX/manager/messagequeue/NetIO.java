/*
 * Connection used by peers: tracked or one-way sends, device binding, heartbeats, addresses and
 * shutdown.
 */
package com.obterel.KX.manager.messagequeue;

import java.io.IOException;

public interface NetIO {
	void send(MessageExchange ex, MessagePacket req) throws IOException;
	void send(MessagePacket req) throws IOException;
	void shutdown();
	void setConnectedDevice(NetConnectable dev);
	void notifyHeartBeat();
	String getRemoteAddr();
	String getLocalAddr();
}
