/*
 * Handles an incoming command that connects a preset for a session, passing the parsed ids to the
 * device manager and answering with its result code.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.util.Utils;

public class CmdConnectPreset extends KEInCommand {

	public CmdConnectPreset() {
		super(FMT_CONNECT_PRESET);
	}

	public static final int INCOMMAND_ID = 0x23a;
	/**
	 * process reads the fields named in angle brackets without setting them, so they hold the
	 * values parsed from the packet by this format.
	 */
	public static final String FMT_CONNECT_PRESET = "D12<connectionId>D8<presetId>S32<sessionId>";

	// input
	public byte[] connectionId;
	public byte[] presetId;
	public String sessionId;

	@Override
	public MessagePacket process(AppRequest request) {
		// The preset id is converted from raw bytes to a hex string, because the device manager
		// takes it as a string.
		EC rc = Global.getDeviceManager().connectPreset(sessionId, Utils.hexToString(presetId));
		return simpleRespond(request, rc);
	}

}
