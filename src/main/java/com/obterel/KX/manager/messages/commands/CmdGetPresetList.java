/*
 * Answers a request for the presets a session may use. The list comes from SIF, and the output
 * matcher writes the reply to the connection as one or more packets instead of returning it.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Preset;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;

public class CmdGetPresetList extends KEInCommand {

	public CmdGetPresetList() {
		super(FMT_GET_AVAIL_PRESETS, FMT_GET_AVAIL_PRESETS_RESP);
	}

	public static final int INCOMMAND_ID = 0x308;
	public static final String FMT_GET_AVAIL_PRESETS = "S32<sessionId>";
	public static final String FMT_GET_AVAIL_PRESETS_RESP = "R2<rc>A0[D8<idBytes>S32<name>S64<Description>]";

	// input
	public String sessionId;

	@Override
	public MessagePacket process(AppRequest request) {
		Preset[] presetList = SIF.getAccessiblePresets(sessionId);

		// Only a null list takes this path, answered with a default multi-packet response carrying
		// PRESET_DOES_NOT_EXIST; an empty array does not.
		if (presetList == null)
			return MessagePacket.buildDefaultMultiPacketResponse(request.getRawPacket(),
					EC.PRESET_DOES_NOT_EXIST.getValue());

		// Each Preset supplies the id bytes, name and description listed in the A0 group of the
		// reply format.
		getOutputMatcher().multiplePacketPut(new DefaultCommandWriter(getConnection()), request.getResponseCmd(),
				EC.SUCCESS.getValue(), presetList);

		return null;
	}

}
