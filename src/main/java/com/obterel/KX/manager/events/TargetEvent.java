/*
 * Describes an event about a target, keyed by its id; JSON output adds the current target under
 * "target", while the optional previous target is only reachable through its getter.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Target;

import java.util.Map;

public class TargetEvent extends KEEvent
{
	private Target _oldTarget;
	private Target _target;

	public TargetEvent(int event, Target target, Target oldTarget)
	{
		this(event, target);
		_oldTarget = oldTarget;
	}
	
	/**
	 * target must not be null, because its id is read before anything is stored.
	 */
	public TargetEvent(int event, Target target)
	{
		super(event, target.getId());
		_target = target;
	}
	
	public Target getTarget()
	{
		return _target;
	}
	
	public Target getOldTarget()
	{
		return _oldTarget;
	}

	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		if (_target != null)
		{
			res.put("target", getTarget());
		}
		return res;
	}


}
