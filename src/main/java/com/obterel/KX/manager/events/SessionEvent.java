/*
 * Wraps a login session as an event whose subject id is the session handle in decimal, e.g. handle
 * 42 gives "42". JSON output adds a snapshot of the session, and the message is built from the
 * session's masked id and source address.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.session.POJO_Session;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SessionEvent extends KEEvent
{
	private LoginSession _session;
	
	public SessionEvent(int event, LoginSession session)
	{
		// The session is read here before it is stored, so a null session fails at construction.
		super(event, Integer.toString(session.getHandle()));
		_session = session;
	}
	
	public LoginSession getSession()
	{
		return _session;
	}

	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		if (_session != null)
		{
			res.put("session", new POJO_Session(getSession()));
		}
		return res;
	}

	@JsonIgnore
	@Override
	public String getMessage()
	{
		return getMessage(_session.getMaskedId(), _session.getSourceAddr());
	}
}
