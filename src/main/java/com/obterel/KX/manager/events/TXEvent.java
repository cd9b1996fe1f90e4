/*
 * Builds device events for a transmitter whose JSON output adds a short transmitter view under
 * "device".
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.POJO_TransmitterShort;
import com.obterel.KX.manager.devices.Transmitter;

import java.util.Map;

public class TXEvent extends DeviceEvent
{

	public TXEvent(int event, Transmitter tx)
	{
		super(event, tx);
	}
	
	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		// The cast relies on the device given at construction being a Transmitter.
		POJO_TransmitterShort tx = new POJO_TransmitterShort((Transmitter) getDev());
		if (tx != null)
		{
			res.put("device", tx);
		}
		return res;
	}
}
