/*
 * Sends a one-way notice to a peer that configuration changed, carrying a change type byte, a zero
 * byte and a parameter block.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;

import java.io.IOException;

public class CmdKEConfigChanged extends KEOutCommand {
	public CmdKEConfigChanged(KEConnectable peer) {
		super(null, null, peer);
	}

	private static final String FMT_KECONFIG_CHANGED = "D1D1V2";
	static PacketMatcher pm = initializeMatcher(FMT_KECONFIG_CHANGED);

	public EC request(int changeType) {
		// Without a parameter, two zero bytes are sent.
		return request(changeType, new byte[] { 0, 0 });
	}

	public EC request(int changeType, byte[] para) {
		// changeType is cast to a byte, so only its low 8 bits are sent; 0x105 goes out as 0x05.
		MessagePacket pkt = pm.put(CMD_KECONFIG_CHANGED, (byte)changeType, (byte)0, para, 0);
		if (pkt != null) {
			try {
				sendOneWay(pkt);
			} catch (IOException e) {
				e.printStackTrace();
				return EC.SEND_DATA_FAIL;
			}
		}
		// SUCCESS is also returned when put yields null and nothing is sent; only a send error
		// returns SEND_DATA_FAIL.
		return EC.SUCCESS;
	}
}
