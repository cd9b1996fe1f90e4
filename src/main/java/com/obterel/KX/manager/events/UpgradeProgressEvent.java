/*
 * Reports device upgrade progress, always with the upgrading type and keyed by device id; JSON
 * output adds the status under "upgrade_progress".
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Device;

import java.util.Map;

public class UpgradeProgressEvent extends KEEvent
{
	private Device _dev;
	private Device.UpgradeStatus _status;
	public UpgradeProgressEvent(Device dev)
	{
		super(KEEvent.ET_DEVICE_UPGRADING, dev.getId());
		_dev = dev;
		// The status is read once here, not at serialization time.
		_status = _dev.getUpgradeStatus();
	}

	public UpgradeProgressEvent(Device dev, Device.UpgradeStatus s)
	{
		super(KEEvent.ET_DEVICE_UPGRADING, dev.getId());
		_dev = dev;
		_status = s;
	}
	
	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		res.put("upgrade_progress", _status);
		return res;
	}
}
