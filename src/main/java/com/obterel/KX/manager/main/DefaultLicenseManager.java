/*
 * Gives fixed license answers: always valid, a device limit of 0, no start or close work, and a
 * constant info string.
 */
package com.obterel.KX.manager.main;

public class DefaultLicenseManager implements LicenseManager
{

	@Override
	public int getMaxDeviceNum()
	{
		return 0;
	}

	@Override
	public void doStart()
	{
	}

	@Override
	public void doClose()
	{
	}

	@Override
	public boolean isValid()
	{
		return true;
	}
	@Override
	public String getLicenseInfo()
	{
		return "11111111;;9999;9999";
	}

}
