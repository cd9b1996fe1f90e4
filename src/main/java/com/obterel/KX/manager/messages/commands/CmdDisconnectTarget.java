/*
 * Sends an outgoing disconnect-target command to one peer, built from the target's id bytes, a
 * streams byte and the session id.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;

public class CmdDisconnectTarget extends KEOutCommand {

	public CmdDisconnectTarget(KEConnectable peer) {
		super(null, null, peer);
	}

	private static final String FMT_DISCONNECT_TARGET = "D8<id>D1<connStreams>S32<sessionId>";
	static PacketMatcher pm = initializeMatcher(FMT_DISCONNECT_TARGET);

	public EC request(Target tgt, byte streams, String sessionid) {
		MessagePacket pkt = pm.put(CMD_DISCONNECT_TARGET, tgt.getIdBytes(), streams, sessionid);
		if (pkt != null) {
			// Unlike CmdConnectTarget, this goes through simpleRequest, so the returned code comes
			// from that call rather than being SUCCESS once written.
			return simpleRequest(pkt);
		}

		return EC.FAIL;
	}

}
