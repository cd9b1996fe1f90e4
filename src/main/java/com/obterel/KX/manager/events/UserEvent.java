/*
 * Describes an event about a user, keyed by user id; JSON output adds the user and, when one was
 * given, the previous user.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.users.User;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserEvent extends KEEvent
{
	private User _oldUser;
	private User _user;

	public UserEvent(int event, User user, User oldUser)
	{
		this(event, user);
		_oldUser = oldUser;
	}
	
	public UserEvent(int event, User user)
	{
		super(event, user.getId());
		_user = user;
	}
	
	public User getUser()
	{
		return _user;
	}
	
	public User getOldUser()
	{
		return _oldUser;
	}

	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		res.put("user", getUser());
		if (_oldUser != null)
		{
			res.put("oldUser", getOldUser());
		}
		return res;
	}

	@JsonIgnore
	@Override
	public String getMessage()
	{
		// The template comes from the event type's attribute; null means the type has no log text
		// and so no message. Otherwise the template's single argument is the user's name.
		String msg = EventAttribute.logMessage(getEventType());
		if (msg==null) return null;
		return String.format(msg, _user.getName());
	}
}
