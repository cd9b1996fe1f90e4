/*
 * Named entity holding a group's member ids and member names as two arrays, stored and returned as
 * the caller gives them.
 */
package com.obterel.KX.manager.devices;

public class DeviceGroup extends Entity
{
	/**
	 * The two arrays are set independently; nothing here keeps their lengths or order matched.
	 */
	private String[] _memberIds;
	private String[] _memberNames;
	
	public DeviceGroup()
	{
		
	}
	
	public DeviceGroup(String id, String name, String description, String[] memberIds, String[] memberNames)
	{
		super(id, name, description);
		_memberIds = memberIds;
		_memberNames = memberNames;
	}
	
	public String[] getMemberIds()
	{
		return _memberIds;
	}
	
	public void setMemberIds(String[] memberIds)
	{
		_memberIds = memberIds;
	}

	public String[] getMemberNames()
	{
		return _memberNames;
	}
	
	public void setMemberNames(String[] memberNames)
	{
		_memberNames = memberNames;
	}
}
