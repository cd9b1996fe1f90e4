/*
 * Handles the version exchange a device sends when it announces itself. The incoming fields are
 * parsed into a DeviceVerInfo, which deviceShout turns into a Device along with a peer wrapping
 * this connection. If the sender expects a reply, the manager's own version info for the local
 * address is sent back. After that, the device's state is advanced with a shout event.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceVerInfo;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.KEPeer;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class CmdExchangeVersion extends KEInCommand {
	private static final Logger LOG = Log.getLogger(CmdExchangeVersion.class);

	public CmdExchangeVersion() {
		// The parsed input is read back through getInParam as a DeviceVerInfo; the second format
		// describes the reply.
		super(FMT_VERSION, DeviceVerInfo.class, FMT_VERSION_RESP);
		setValidationRequired(false);
	}

	public static final int INCOMMAND_ID = 0x200;
	public static final String FMT_VERSION = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>";
	public static final String FMT_VERSION_RESP = "R2<rc>I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>";

	@Override
	public MessagePacket process(AppRequest request) {

		DeviceVerInfo inDeviceVer = (DeviceVerInfo)getInParam();

		try {
			Device dev;
			DeviceManager dm = Global.getDeviceManager();
			dev = dm.deviceShout(inDeviceVer, new KEPeer(request.getConnection()));
			// The reply is written directly to the connection here, so on success process returns
			// null rather than a packet.
			if (request.getRawPacket().isExpectingResponse()) {
				String localAddr = request.getConnection().getLocalAddr();
				DeviceVerInfo mngrVer = Global.getManagerVerInfo(localAddr);

				// receiver that does not require login: set bit 0 of the device type in the reply
				if (dev instanceof Receiver && !((Receiver)dev).isLoginRequired()) {
					// For example, a device type of 4 would be sent as 5.
					mngrVer.devType |= 1;
				}

				// mngrVer supplies every field after rc, so the reply mirrors the request layout
				// with the manager's values.
				MessagePacket resp = getOutputMatcher().put(request.getResponseCmd(), EC.SUCCESS.getValue(), mngrVer);

				request.getConnection().send(resp);
			}

			// The state change runs after any reply has been written.
			dev.transitState(KEEvent.ET_DEVICE_SHOUT);
		} catch (KEException ke) {
			LOG.debug("Exchange version failed");
			// A KEException returns a FAIL packet built from the raw request and skips the state
			// change.
			return new MessagePacket(request.getRawPacket(), EC.FAIL.getValue());
		} catch (IOException e) {
			// An IOException on send is printed and also skips the state change, but no error
			// packet is returned.
			e.printStackTrace();
		}

		return null;
	}
}
