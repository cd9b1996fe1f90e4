/*
 * A Target whose bound transmitter is the one on the VIDEO stream. It can copy that transmitter's
 * name, description and location, and reports the transmitter's status, or STATUS_UNINITIALIZED
 * when none is bound. It signals association changes only on the KM stream, and switches every
 * transmitter entry in its connection status off or on.
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.annotate.JsonIgnore;

public class BoundTarget extends Target {	
	
	public BoundTarget(Transmitter tx) {
		super(tx);
	}
	
	public BoundTarget(POJO_Target pojo_Target) {
		super(pojo_Target);
	}
	
	public void copyAttributeFromTX(Transmitter tx) {
		setName(tx.getName());
		setDescription(tx.getDescription());
		setLocation(tx.getLocation());
		//but not status & connStatus
	}
	
	@JsonIgnore  
	public Transmitter getBoundTX() {
		return getTX(Streams.VIDEO);
	}
		
	public int getBoundTXStatus() {
		int txStatus;
		Transmitter tx;
		if ((tx = getBoundTX()) == null) {
			// no transmitter bound
			txStatus = Device.STATUS_UNINITIALIZED;
		}
		else {
			txStatus = tx.getStatus();
		}
		return txStatus;		
	}	
	
   	@Override
	public void unassociateTXs() {		
		notifyTxAssociationChange(Streams.KM, false);
	}
	
	@Override
	public void associateTXs() {
		notifyTxAssociationChange(Streams.KM, true);
	}

	public void setPowerOff() {
		_connStatus.AllTXPowerOff();		
	}
	
	public void setPowerOn() {
		_connStatus.AllTXPowerOn();
	}
	
	
	
	
	
	
	
	
}
