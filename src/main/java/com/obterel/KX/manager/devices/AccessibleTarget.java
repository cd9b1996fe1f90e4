/*
 * Copies a POJO_Target and adds an active permission byte and a transmitter array, both hidden
 * from Jackson JSON output by JsonIgnore.
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.annotate.JsonIgnore;

public class AccessibleTarget extends POJO_Target {
	
	private Transmitter[] _txMap;
	private byte _activePerm;

	public AccessibleTarget(POJO_Target ptgt, byte activePerm, Transmitter[] txMap) {
		super(ptgt);
		_txMap = txMap;
		_activePerm = activePerm;
	}

	@JsonIgnore
	public Transmitter[] getTxMap() {
		return _txMap;
	}
	
	@JsonIgnore
	@Override
	public byte getActivePerm() {
		return _activePerm;
	}
}
