/*
 * Describes an event about a user group, keyed by its id; JSON output always adds the current
 * group under "ugroup", and adds "oldUGroup" only when a non-null previous group was passed to the
 * three-argument constructor.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.users.UGroup;

import java.util.Map;

public class UGroupEvent extends KEEvent
{
	private UGroup _oldUGroup;
	private UGroup _ugroup;

	public UGroupEvent(int event, UGroup ugroup, UGroup oldUGroup)
	{
		this(event, ugroup);
		_oldUGroup = oldUGroup;
	}
	
	public UGroupEvent(int event, UGroup ugroup)
	{
		super(event, ugroup.getId());
		_ugroup = ugroup;
	}
	
	public UGroup getUGroup()
	{
		return _ugroup;
	}
	
	public UGroup getOldUGroup()
	{
		return _oldUGroup;
	}

	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		res.put("ugroup", getUGroup());
		if (_oldUGroup != null)
		{
			res.put("oldUGroup", getOldUGroup());
		}
		return res;
	}
}
