/*
 * Notifies a peer that a session has expired by sending a one-way packet with the session id and a
 * reason code. No reply is awaited.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEBaseCommand;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;

import java.io.IOException;

/**
 * Session expired notification command
 *
 */
public class CmdSessionExpired extends KEOutCommand {

	private final static String FMT_SESSION_EXPIRED = "S32I2";

	static PacketMatcher pm = KEBaseCommand.initializeMatcher(FMT_SESSION_EXPIRED);

	public CmdSessionExpired(KEConnectable peer) {
		super(null, null, peer);
	}

	public EC request(String sessionId, int reason) {
		// The reason is cast to short to fit the two-byte field, so larger values wrap; a null
		// packet is not sent and still yields SUCCESS.
		MessagePacket pkt = pm.put(CMD_SESSION_EXPIRED, sessionId,
				(short) reason);
		if ( pkt != null ){
			try {
				sendOneWay(pkt);
			} catch (IOException e) {
				e.printStackTrace();
				// Only a send failure changes the result.
				return EC.SEND_DATA_FAIL;
			}
		}
		return EC.SUCCESS;
	}

}
