/*
 * Describes an event about a target group, keyed by the group's id; JSON output adds the current
 * group under "tgroup", while the optional previous group is only reachable through its getter.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.TGroup;

import java.util.Map;

public class TGroupEvent extends KEEvent
{
	private TGroup _oldTGroup;
	private TGroup _targetGroup;

	public TGroupEvent(int event, TGroup tgroup, TGroup oldTGroup)
	{
		this(event, tgroup);
		_oldTGroup = oldTGroup;
	}
	
	/**
	 * tgroup must not be null, because its id is read before anything is stored.
	 */
	public TGroupEvent(int event, TGroup tgroup)
	{
		super(event, tgroup.getId());
		_targetGroup = tgroup;
	}
	
	public TGroup getTGroup()
	{
		return _targetGroup;
	}
	
	public TGroup getOldTGroup()
	{
		return _oldTGroup;
	}

	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		if (_targetGroup != null)
		{
			res.put("tgroup", getTGroup());
		}
		return res;
	}

}
