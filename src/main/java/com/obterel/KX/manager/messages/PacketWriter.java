/*
 * Sink that outputMultiplPackets calls once per chunk; any result other than EC.SUCCESS stops
 * sending.
 */
package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.MessagePacket;

import java.io.IOException;

public interface PacketWriter {

	public EC write(MessagePacket request, final int sequence, final int offset, final int length, final int totalLength) throws IOException;
}
