/*
 * Builds the short device form of a Transmitter by handing it to the parent constructor.
 */
package com.obterel.KX.manager.devices;

public class POJO_TransmitterShort extends POJO_DeviceShort {

	public POJO_TransmitterShort(Transmitter tx) {
		super(tx);
	}
}
