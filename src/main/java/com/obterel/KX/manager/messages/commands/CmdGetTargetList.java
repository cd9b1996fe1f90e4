/*
 * Answers a request for the targets a session may reach. The list comes from SIF and is written to
 * the connection as one or more packets. The reply layout matches the target record used by
 * CmdConnectTarget.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;

public class CmdGetTargetList extends KEInCommand {

	public CmdGetTargetList() {
		super(FMT_GET_AVAIL_TARGETS, FMT_GET_AVAIL_TARGETS_RESP);
	}

	public static final int INCOMMAND_ID = 0x306;
	public static final String FMT_GET_AVAIL_TARGETS = "S32<sessionId>";
	public static final String FMT_GET_AVAIL_TARGETS_RESP = "R2<rc>A0[D8<idBytes>S32<name>D1<activePerm>D1<streams>I2<typeNStatus>A5<txMap>[D8<idBytes>D4<ipAddrBytes>]S64<altDesc>]";

	// input
	public String sessionId;

	@Override
	public MessagePacket process(AppRequest request) {
		Target[] targetList = SIF.getAccessibleTargets(sessionId);

		// Unlike the preset list, a null list is answered with a single plain MessagePacket
		// carrying TARGET_DOES_NOT_EXIST, not a multi-packet default response.
		if (targetList == null)
			return new MessagePacket(request.getRawPacket(), EC.TARGET_DOES_NOT_EXIST.getValue());

		getOutputMatcher().multiplePacketPut(new DefaultCommandWriter(getConnection()), request.getResponseCmd(),
				EC.SUCCESS.getValue(), targetList);

		// The reply has already been written, so nothing is returned.
		return null;
	}

}
