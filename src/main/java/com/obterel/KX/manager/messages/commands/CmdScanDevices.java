/*
 * Builds the scan-devices packet from a DeviceVerInfo in this order: device type, hardware and
 * firmware versions, device id, name, IP address and port, using one matcher shared by all
 * instances.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceVerInfo;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.COMMAND;
import com.obterel.KX.manager.messages.KEBaseCommand;
import com.obterel.KX.manager.messages.PacketMatcher;

public class CmdScanDevices{
	public static final String FMT_VERSION = "I2<devType>"+
            "I4<hwVersion>I4<fwVersion>"+
            "D8<devId>" +
            "S32<devName>" +
            "D4<ipAddr>I2<port>";
	
	static PacketMatcher pm = KEBaseCommand.initializeMatcher(FMT_VERSION);
	
	public MessagePacket build(DeviceVerInfo dver) {
		return pm.put(COMMAND.CMD_SCAN_DEVICES, dver);
	}
}
