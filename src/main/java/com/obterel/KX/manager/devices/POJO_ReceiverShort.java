/*
 * Short listing view of a Receiver, filled entirely by the POJO_DeviceShort constructor.
 */
package com.obterel.KX.manager.devices;

public class POJO_ReceiverShort extends POJO_DeviceShort {

	public POJO_ReceiverShort(Receiver r) {
		super(r);
	}

}
