/*
 * A login-related event whose subject and source name are the given username. When that username
 * belongs to a known user, that user's id becomes the event's user id.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserManager;

import org.codehaus.jackson.annotate.JsonIgnore;

public class LoginEvent extends KEEvent {
	public LoginEvent(int eventType, String username) {
		super(eventType, username);
		setUsername(username);
		// An unknown username leaves the user id at KEEvent.DEFAULT_USER.
		UserManager userManager = Global.getUserManager();
		User user = userManager.getUserByName(username);
		if (user != null) {
			setUserId(user.getId());
		}
	}
	
	/**
	 * Fills the message pattern with the username.
	 */
	@Override
	@JsonIgnore
	public String getMessage() {
		return getMessage(getUsername());
	}
}
