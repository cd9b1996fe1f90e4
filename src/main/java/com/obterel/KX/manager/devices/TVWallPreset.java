/*
 * Pairs one target id with an array of receiver ids for a TV-wall preset. The constructor and
 * setters store the given array reference, and connect returns 0 with no other effect.
 */
package com.obterel.KX.manager.devices;

public class TVWallPreset {
	private String[] _rxids;
	private String _targetId;

	public TVWallPreset(String[] _rxids, String _targetId) {
		super();
		this._rxids = _rxids;
		this._targetId = _targetId;
	}

	public String[] getRXids() {
		return _rxids;
	}

	public void setRXids(String[] _rxids) {
		this._rxids = _rxids;
	}
	
	public String getTargetId() {
		return _targetId;
	}

	public void setTargetId(String targetId) {
		this._targetId = targetId;
	}

	public int connect() {
		return 0;
	}
}
