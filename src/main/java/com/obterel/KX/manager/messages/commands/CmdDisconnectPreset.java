/*
 * Handles an incoming command that disconnects a preset for a session, mirroring CmdConnectPreset.
 * The device manager does the work, and simpleRespond turns its result code into the reply.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.util.Utils;

public class CmdDisconnectPreset extends KEInCommand {

	public CmdDisconnectPreset() {
		super(FMT_DISCONNECT_PRESET);
	}

	public static final int INCOMMAND_ID = 0x240;
	public static final String FMT_DISCONNECT_PRESET = "D12<connectionId>D8<presetId>S32<sessionId>";

	// input
	public byte[] connectionId;
	public byte[] presetId;
	public String sessionId;

	@Override
	public MessagePacket process(AppRequest request) {
		// The preset id is passed as a hex string built from its raw bytes, the same form the
		// connect command uses.
		EC rc = Global.getDeviceManager().disconnectPreset(sessionId, Utils.hexToString(presetId));
		return simpleRespond(request, rc);
	}

}
