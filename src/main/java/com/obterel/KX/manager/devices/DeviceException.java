/*
 * Exception carrying an EC code, optionally with an int or a message, all passed to KEException.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;

public class DeviceException extends KEException
{

	private static final long serialVersionUID = -6306870215409543586L;

	public DeviceException(EC ec)
	{
		super(ec);
	}
	
	public DeviceException(EC ec, int se)
	{
		super(ec, se);
	}

	public DeviceException(EC ec, String msg)
	{
		super(ec, msg);
	}
}
