/*
 * Builds an outgoing connect-target command and sends it to one peer without waiting for a reply.
 * request packs the connection id, stream and mode bytes, the target record and the session id
 * with a static matcher shared by all instances.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;
import com.obterel.KX.manager.util.Utils;

import java.io.IOException;

public class CmdConnectTarget extends KEOutCommand {

	public CmdConnectTarget(KEConnectable peer) {
		super(null, null, peer);
	}

	private static final String FMT_CONNECT_TARGET = "D12<connectionId>D1<connStreams>D1<connMode>" + "O1<target>[D8<idBytes>S32<name>D1<activePerm>D1<streams>I2<typeNStatus>A5<txMap>[D8<idBytes>D4<ipAddrBytes>]S64<altDesc>]"
			+ "S32<sessionId>";
	static PacketMatcher pm = initializeMatcher(FMT_CONNECT_TARGET);

	public EC request(String connid, Target tgt, byte connMode, byte streams, String sessionid) {
		// Arguments follow the format order, so streams comes before connMode even though the
		// method takes them the other way round.
		MessagePacket pkt = pm.put(CMD_CONNECT_TARGET, Utils.stringToHex(connid), streams, connMode, tgt, sessionid);
		if (pkt != null) {
			try {
				sendOneWay(pkt);
				return EC.SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Reached when put returns null or the send throws an IOException.
		return EC.FAIL;
	}

}
