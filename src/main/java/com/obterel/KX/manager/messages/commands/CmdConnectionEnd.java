/*
 * Handles a notice that a connection between a receiver and a target ended, removing the matching
 * entry from the connection manager. Nothing is sent back: process always returns null.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.util.Utils;

public class CmdConnectionEnd extends KEInCommand {

	public CmdConnectionEnd() {
		super(FMT_CONNECTION_END);
		// Validation is switched off for this command.
		setValidationRequired(false);
	}

	public static final int INCOMMAND_ID = 0x108;
	public static final String FMT_CONNECTION_END = "D8<rxId>D8<targetId>D1<streams>S32<sessionId>";

	// input
	public byte[] rxId;
	public byte[] targetId;
	public byte streams;
	public String sessionId;

	@Override
	public MessagePacket process(AppRequest request) {
		ConnectionManager cm = Global.getConnectionManager();
		// Both ids go through the same hex-string conversion CmdConnectionStart uses when adding
		// an entry.
		cm.remove(Utils.hexToString(rxId), Utils.hexToString(targetId), streams);
		return null;
	}

}
