/*
 * Defines the licence checks the manager relies on: start and close hooks, validity, a device
 * limit and descriptive info.
 */
package com.obterel.KX.manager.main;

public interface LicenseManager{
	int getMaxDeviceNum();
	void doStart();
	void doClose();
	boolean isValid();
	String getLicenseInfo();
}
