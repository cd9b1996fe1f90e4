/*
 * Plain holder of a device's type, version, id, name and network address, used as a packet
 * parameter.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.messages.PacketParam;

public class DeviceVerInfo implements PacketParam
{
	public short 		devType;
	public int  		hwVersion;
	public int  		fwVersion;
	public byte[]  		devId;
	public String  		devName;
	public byte[]  		ipAddr;
	public short 		port;
}
