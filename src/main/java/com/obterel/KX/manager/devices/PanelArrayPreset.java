/*
 * Holds one receiver id with the target ids for a panel-array preset; the constructor and setters
 * store the given array reference.
 */
package com.obterel.KX.manager.devices;

public class PanelArrayPreset {
	private String _rxid;
	private String[] _targetIds;
	
	public PanelArrayPreset(String rxid, String[] targetIds) {
		_rxid = rxid;
		_targetIds = targetIds;
	}

	public String getRXid() {
		return _rxid;
	}
	
	public void setRXid(String _rxid) {
		this._rxid = _rxid;
	}
	
	public String[] getTargetIds() {
		return _targetIds;
	}
	
	public void setTargetIds(String[] targetIds) {
		this._targetIds = targetIds;
	}
	
}
