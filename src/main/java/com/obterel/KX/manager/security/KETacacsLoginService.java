package com.obterel.KX.manager.security;

import javax.security.auth.Subject;

import org.eclipse.jetty.plus.jaas.JAASLoginService;

/**
 * Logs users in through the TACACS+ entry of login.conf (KETacacsLoginModule).
 */
public class KETacacsLoginService extends JAASLoginService {
	public KETacacsLoginService() {
		super("KE TACACS+");
		setLoginModuleName("KETacacs");
	}

	public String[] getGroups(Subject subject) {
		return KELdapLoginService.roleNames(subject);
	}
}
