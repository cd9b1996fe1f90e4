/*
 * Applies a configuration change reported by a device to the device manager. The change is applied
 * only when the id in the packet matches the device bound to the connection it arrived on. No
 * reply is sent in either case.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.util.Utils;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class CmdDeviceConfigChanged extends KEInCommand {

	private static final Logger LOG = Log.getLogger(CmdDeviceConfigChanged.class);

	public CmdDeviceConfigChanged() {
		super(FMT_CONFIG_CHANGED);
		setValidationRequired(false);
	}

	public static final int INCOMMAND_ID = 0x10e;
	public static final String FMT_CONFIG_CHANGED = "D8<devId>I4<devMode>S32<devName>D4<ipAddr>";

	// input
	public byte[] devId;
	public int devMode;
	public String devName;
	public byte[] ipAddr;

	@Override
	public MessagePacket process(AppRequest request) {
		String strDevId = Utils.hexToString(devId);
		Device dev = request.getConnectedDevice();

		// A missing connected device, an id that failed to convert, or an id belonging to another
		// device is logged and ignored, so a packet naming a different device changes nothing.
		if (dev == null || strDevId == null || !dev.getId().equals(strDevId)) {
			LOG.warn("Unexpected input device id({}) applying on " + "device({}) in ConfigChanged command.", strDevId,
					dev != null ? dev.getId() : null);

			return null;
		}

		// The address bytes, mode and name are passed on as received.
		Global.getDeviceManager().onConfigChanged(dev, ipAddr, devMode, devName);

		return null;
	}

}
