package com.obterel.KX.manager.security;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;

import org.eclipse.jetty.plus.jaas.JAASLoginService;
import org.eclipse.jetty.plus.jaas.JAASRole;

/**
 * Logs users in through the LDAP entry of login.conf (KELdapLoginModule).
 */
public class KELdapLoginService extends JAASLoginService {
	public KELdapLoginService() {
		super("KE LDAP");
		setLoginModuleName("KELdap");
	}

	/**
	 * The remote groups of a logged-in user: the roles its login module put in the subject.
	 */
	public String[] getGroups(Subject subject) {
		return roleNames(subject);
	}

	static String[] roleNames(Subject subject) {
		List<String> groups = new ArrayList<String>();
		for (JAASRole role : subject.getPrincipals(JAASRole.class)) {
			groups.add(role.getName());
		}
		return groups.toArray(new String[groups.size()]);
	}
}
