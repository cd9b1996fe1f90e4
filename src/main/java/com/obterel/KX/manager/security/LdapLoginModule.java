/*
 * JAAS calls initialize, which reads the server and directory options, and then login, which
 * gathers the user name and password through the callbacks and tries each configured server in
 * turn through authenticate. environment builds the JNDI settings for both the search connection
 * and the user's own bind. A rejected password ends the login at once, while a server that cannot
 * be reached hands the attempt to the next one. On success the user and its groups are stored
 * through setCurrentUser and setAuthenticated.
 */
package com.obterel.KX.manager.security;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.plus.jaas.callback.ObjectCallback;
import org.eclipse.jetty.plus.jaas.spi.AbstractLoginModule;
import org.eclipse.jetty.plus.jaas.spi.UserInfo;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Credential;

/**
 * Logs a user in by binding to an LDAP server (server 1, then server 2) with the user's own
 * entry, found under userBaseDn by its uid. The user's groups are the cn of the groups under
 * roleBaseDn that list the entry as member or uniqueMember; they become the user's roles.
 */
public class LdapLoginModule extends AbstractLoginModule {
	private static final Logger LOG = Log.getLogger(LdapLoginModule.class);

	private String[] _hostnames = new String[2];
	private int[] _ports = new int[2];
	private boolean _useLdaps;
	private String _userBaseDn;
	private String _roleBaseDn;
	private String _bindDn;
	private String _bindPassword;
	private String _authenticationMethod;
	private int _timeout;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		super.initialize(subject, callbackHandler, sharedState, options);
		getConfigurations(options);
	}

	/**
	 * port1, port2 and timeout must be present and numeric, or Integer.parseInt throws
	 * NumberFormatException; a hostname may be missing, and login then skips that server.
	 */
	public void getConfigurations(Map<String, ?> options) {
		_hostnames[0] = (String) options.get("hostname1");
		_ports[0] = Integer.parseInt((String) options.get("port1"));
		_hostnames[1] = (String) options.get("hostname2");
		_ports[1] = Integer.parseInt((String) options.get("port2"));
		_useLdaps = Boolean.parseBoolean((String) options.get("useLdaps"));
		_userBaseDn = (String) options.get("userBaseDn");
		_roleBaseDn = (String) options.get("roleBaseDn");
		_bindDn = (String) options.get("bindDn");
		_bindPassword = (String) options.get("bindPassword");
		_authenticationMethod = (String) options.get("authenticationMethod");
		_timeout = Integer.parseInt((String) options.get("timeout"));
	}

	@Override
	public UserInfo getUserInfo(String username) {
		// login is overridden below and never calls this, so no user is looked up here.
		return null;
	}

	@Override
	public boolean login() throws LoginException {
		// The casts below rely on the callbacks coming in the order name, object, password.
		Callback[] callbacks = configureCallbacks();
		try {
			getCallbackHandler().handle(callbacks);
		} catch (Exception e) {
			throw new LoginException(e.toString());
		}
		String username = ((NameCallback) callbacks[0]).getName();
		Object credential = ((ObjectCallback) callbacks[1]).getObject();
		// The password callback is read only when the object callback gave no credential.
		if (credential == null && ((PasswordCallback) callbacks[2]).getPassword() != null) {
			credential = new String(((PasswordCallback) callbacks[2]).getPassword());
		}
		// an empty password would make an anonymous bind, which proves nothing
		if (username == null || credential == null || credential.toString().isEmpty()) {
			throw new FailedLoginException("No user name or password");
		}

		NamingException lastError = null;
		// Server 1 is tried before server 2. If both hostnames are blank, lastError stays null and
		// the message below carries no cause.
		for (int i = 0; i < _hostnames.length; i++) {
			if (_hostnames[i] == null || _hostnames[i].trim().isEmpty()) {
				continue;
			}
			try {
				List<String> groups = authenticate(i, username, credential.toString());
				setCurrentUser(new JAASUserInfo(new UserInfo(username, Credential.getCredential(credential.toString()), groups)));
				setAuthenticated(true);
				return true;
			} catch (AuthenticationException e) {
				throw new FailedLoginException("LDAP login of " + username + " failed");
			} catch (NamingException e) {
				LOG.debug("LDAP server {} failed: {}", _hostnames[i], e.toString());
				lastError = e;
			}
		}
		throw new LoginException("No LDAP server answered" + (lastError == null ? "" : ": " + lastError));
	}

	/**
	 * Finds the user's entry, binds as it and returns the user's groups.
	 */
	private List<String> authenticate(int server, String username, String password) throws NamingException {
		// The search uses the configured bind account; with the method "none", environment leaves
		// out the principal and credentials.
		DirContext ctx = new InitialDirContext(environment(server, _authenticationMethod, _bindDn, _bindPassword));
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The {0} argument is escaped by JNDI, so characters in the user name cannot change
			// the filter. Only the first matching entry is used.
			NamingEnumeration<SearchResult> users = ctx.search(_userBaseDn, "(uid={0})", new Object[] { username }, controls);
			if (!users.hasMore()) {
				throw new AuthenticationException("No such user");
			}
			String userDn = users.next().getNameInNamespace();

			// Binding as the user checks the password; a wrong one throws AuthenticationException.
			// The context is closed at once because only the bind result matters.
			new InitialDirContext(environment(server, "simple", userDn, password)).close();

			List<String> groups = new ArrayList<String>();
			// The controls keep their subtree scope and now return only cn.
			controls.setReturningAttributes(new String[] { "cn" });
			NamingEnumeration<SearchResult> found = ctx.search(_roleBaseDn, "(|(member={0})(uniqueMember={0}))", new Object[] { userDn }, controls);
			while (found.hasMore()) {
				// A group without cn is skipped, and only the first value of cn is used.
				Attribute cn = found.next().getAttributes().get("cn");
				if (cn != null) {
					groups.add(cn.get().toString());
				}
			}
			return groups;
		} finally {
			// Runs even when the user bind or a search throws, so the search connection is never
			// left open.
			ctx.close();
		}
	}

	private Hashtable<String, String> environment(int server, String method, String principal, String password) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (_useLdaps ? "ldaps://" : "ldap://") + _hostnames[server].trim() + ":" + _ports[server]);
		env.put(Context.SECURITY_AUTHENTICATION, method);
		if (!"none".equals(method)) {
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		// The timeout option is given in seconds: a value of 5 becomes "5000" ms, used for both
		// the connect and the read timeout.
		env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(_timeout * 1000));
		env.put("com.sun.jndi.ldap.read.timeout", Integer.toString(_timeout * 1000));
		return env;
	}
}
