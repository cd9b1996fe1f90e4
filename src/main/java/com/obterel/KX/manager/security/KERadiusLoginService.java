package com.obterel.KX.manager.security;

import javax.security.auth.Subject;

import org.eclipse.jetty.plus.jaas.JAASLoginService;

/**
 * Logs users in through the RADIUS entry of login.conf (KERadiusLoginModule).
 */
public class KERadiusLoginService extends JAASLoginService {
	public KERadiusLoginService() {
		super("KE RADIUS");
		setLoginModuleName("KERadius");
	}

	public String[] getGroups(Subject subject) {
		return KELdapLoginService.roleNames(subject);
	}
}
