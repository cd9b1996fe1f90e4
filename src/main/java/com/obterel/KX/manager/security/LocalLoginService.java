package com.obterel.KX.manager.security;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.users.Roles;
import com.obterel.KX.manager.users.User;

import org.eclipse.jetty.security.MappedLoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.security.Credential;

/**
 * Logs in the local users of the UserManager against their stored MD5 digests. A user is loaded
 * at its first login and dropped whenever the UserManager changes or removes it, so the next login
 * sees the stored user as it is now.
 */
public class LocalLoginService extends MappedLoginService {
	public LocalLoginService() {
		setName("KE Local");
	}

	@Override
	protected UserIdentity loadUser(String username) {
		User u = Global.getUserManager().getUserByName(username);
		if (u == null || !u.isLocal() || u.getPassword() == null) {
			return null;
		}
		return putUser(username, Credential.getCredential(u.getPassword()), new String[] { Roles.getRoleStr(u.getRole()) });
	}

	@Override
	protected void loadUsers() {
		// users are loaded one by one at their first login
	}

	public void onUserUpdated(User u) {
		removeUser(u.getName());
	}

	public void onUserRemoved(User u) {
		removeUser(u.getName());
	}
}
