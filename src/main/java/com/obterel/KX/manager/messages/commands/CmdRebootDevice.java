/*
 * Sends a one-way reboot command to a peer with no reply awaited; the packet holds the delay and a
 * one-byte flag that is 1 when defaults should be restored.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEBaseCommand;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;

import java.io.IOException;

public class CmdRebootDevice extends KEOutCommand {

	private final static String FMT_REBOOT_DEVICE = "I4D1";
	
	static PacketMatcher pm = KEBaseCommand.initializeMatcher(FMT_REBOOT_DEVICE);
	
	public CmdRebootDevice(KEConnectable peer) {
		super(null, null, peer);
	}

	public EC request(int delay, boolean restoreDefault) {
		byte iRestoreDefault = (byte) (restoreDefault?1:0);
		// When the matcher builds no packet, nothing is sent but SUCCESS is still returned; only
		// an IOException while sending becomes SEND_DATA_FAIL.
		MessagePacket pkt = pm.put(CMD_REBOOT_DEVICE, delay, iRestoreDefault);
		if ( pkt != null ){
			try {
				sendOneWay(pkt);
			} catch (IOException e) {
				e.printStackTrace();
				return EC.SEND_DATA_FAIL;
			}
		}
		return EC.SUCCESS;
	}
}
