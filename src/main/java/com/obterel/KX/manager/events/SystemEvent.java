/*
 * Builds system events whose subject id is the type number as text and whose message is given,
 * inherited or set later; JSON output adds that message and the global settings.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.main.Global;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SystemEvent extends KEEvent
{
	private String _msg;
	public SystemEvent(int event, String msg)
	{
		super(event, Integer.toString(event));
		_msg = msg;
	}
	
	public SystemEvent(int event)
	{
		super(event, Integer.toString(event));
		// Calls the parent's message directly, because the override below would return the
		// still-unset field.
		_msg = super.getMessage();
	}
	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		res.put("sysmessage", getMessage());
		res.put("gs", Global.getGlobalSettings());
		return res;
	}
	
	public void setMessage(String msg)
	{
		_msg = msg;
	}
	
	@JsonIgnore
	@Override
	public String getMessage()
	{
		return _msg;
	}
}
