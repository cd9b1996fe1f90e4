/*
 * Holds one preset that pairs a receiver id with a target id, both settable through plain getters
 * and setters.
 */
package com.obterel.KX.manager.devices;

public class MatrixPreset
{
	private String _rxid;
	private String _targetid;
	
	public MatrixPreset(String rxid,String targetid)
	{
		_rxid = rxid;
		_targetid = targetid;
	}

	public String getRXid()
	{
		return _rxid;
	}
	
	public void setRXid(String rxid)
	{
		_rxid = rxid;
	}

	public String getTargetId()
	{
		return _targetid;
	}
	
	public void setTargetId(String targetid)
	{
		_targetid = targetid;
	}

	public int connect()
	{
		return 0;
	}

}
