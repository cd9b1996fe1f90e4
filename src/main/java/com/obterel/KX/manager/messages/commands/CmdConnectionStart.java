/*
 * Handles a notice that a receiver-target connection started and records it in the connection
 * manager. The entry is tagged with the user of the sending session when one is found, and no
 * reply is sent.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.util.Utils;

public class CmdConnectionStart extends KEInCommand {

	public CmdConnectionStart() {
		super(FMT_CONNECTION_START);
		setValidationRequired(false);
	}

	public static final int INCOMMAND_ID = 0x106;
	public static final String FMT_CONNECTION_START = "D8<rxId>D8<targetId>D1<streams>D1<mode>D1<resultStreams>S32<sessionId>";

	// input
	public byte[] rxId;
	public byte[] targetId;
	public byte streams;
	public byte mode;
	public byte resultStreams;
	public String sessionId;

	@Override
	public MessagePacket process(AppRequest request) {
		String userid = null;
		// An empty session id skips the lookup, and an unknown session also leaves userid null; in
		// both cases the connection is still added, with a null user.
		if (!sessionId.isEmpty()) {
			LoginSession session = (LoginSession)Global.getSessionManager().getSession(sessionId);
			if (session != null) {
				userid = session.getUserId();
			}
		}

		ConnectionManager cm = Global.getConnectionManager();
		// Ids are stored as hex strings, the same form CmdConnectionEnd passes when removing.
		cm.add(userid, Utils.hexToString(rxId), Utils.hexToString(targetId), streams, mode);

		return null;
	}

}
