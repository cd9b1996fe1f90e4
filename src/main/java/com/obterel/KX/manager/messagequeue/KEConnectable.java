/*
 * Contract for a device peer: one-way sends, blocking or callback requests over a NetIO, device
 * binding and shutdown.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.devices.Device;

import java.io.IOException;

public interface KEConnectable {
	void sendOneway(MessagePacket request) throws IOException;
	MessagePacket request(MessagePacket request) throws IOException;
	void asyncRequest(MessagePacket request, MessageExchange ex) throws IOException;
	NetIO getAppConnection();
	boolean isSameConnection(KEConnectable peer);
	void associate(Device dev);
	void shutdown();
}
