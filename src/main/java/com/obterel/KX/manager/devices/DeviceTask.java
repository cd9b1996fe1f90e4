package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.EC;

/**
 * Work applied to one device at a time; GroupAction discards the returned code.
 */
public interface DeviceTask
{
	/*
	   return: execution status of the operation on the device
	*/
	public EC call(Device dev);
}
