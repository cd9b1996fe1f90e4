/*
 * Holds parallel lists of receiver ids and target ids for one preset entry. The two-string
 * constructor splits comma-separated input, so "r1,r2" becomes two receiver ids; passing null
 * makes the split throw.
 */
package com.obterel.KX.manager.devices;

public class PresetItem {
	private String[] _rxids;
	private String[] _targetIds;


	public PresetItem() {

	}

	public PresetItem(String rxid, String targetid) {
		_rxids = rxid.split(",");
		_targetIds = targetid.split(",");
	}

	public String[] getRxids() {
		return _rxids;
	}

	public void setRxids(String[] rxids) {
		this._rxids = rxids;
	}

	public String[] getTargetIds() {
		return _targetIds;
	}

	public void setTargetIds(String[] targetIds) {
		this._targetIds = targetIds;
	}

	public int connect() {
		return 0;
	}
}
