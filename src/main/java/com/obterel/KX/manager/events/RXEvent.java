/*
 * A device event for a receiver whose JSON map gets a short receiver view under "device".
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.Receiver;

import java.util.Map;

public class RXEvent extends DeviceEvent {
	public RXEvent(int eventType, Receiver rx) {
		super(eventType, rx);
	}

	@Override
	public Map<String, Object> convertForJSON() {
		Map<String, Object> result = super.convertForJSON();
		// getDev() must hold a Receiver, which the constructor ensures; this put replaces any
		// value the parent map holds under "device".
		POJO_ReceiverShort rx = new POJO_ReceiverShort((Receiver)getDev());
		if (rx != null) {
			result.put("device", rx);
		}
		return result;
	}
}
