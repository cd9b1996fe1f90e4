package com.obterel.KX.manager.security;

import com.calvilin.tacacs.TACACSClient;
import com.calvilin.tacacs.TACACSException;
import com.obterel.KX.manager.config.SystemConfiguration;
import com.obterel.KX.manager.config.TACACSSettings;
import com.obterel.KX.manager.events.AuthChangedEvent;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.main.Global;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.eclipse.jetty.plus.jaas.JAASPrincipal;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Tries TACACS+ server 1 with secret 1, then server 2 with secret 2, once each. TACACSSettings
 * holds no timeout and no retry count, so the timeout is fixed here.
 */
public class KETacacsLoginModule implements LoginModule
{
	private static final Logger LOG = Log.getLogger(KETacacsLoginModule.class);
	private static final int TIMEOUT_MS = 3000;

	private SystemConfiguration _sc;
	private EventManager _em = Global.getEventManager();
	private String ke1HostName;
	private int ke1Port;
	private String ke1Secret;
	private String ke2HostName;
	private int ke2Port;
	private String ke2Secret;

	private Subject subject;
	private CallbackHandler callbackHandler;
	private String userName;
	private JAASPrincipal principal;
	private boolean authenticationSucceeded = false;

	// anything that needs to be updated when user changes settings in UI
	public KETacacsLoginModule() {
		// Registered on the event bus so that settings changes reload the server settings, until
		// commit or abort ends the login (JAAS makes a new module for each login).
		if(_em != null)
			_em.register(this);
	}

	@Subscribe
	public void onEvent(AuthChangedEvent e)
	{
		// Only event type ET_CONFIG_TACACS_CHANGED (TACACS+ settings changed) triggers a reload.
		if (e.getEventType() == KEEvent.ET_CONFIG_TACACS_CHANGED)
		{
			getConfigurations();
		}
	}

	public void getConfigurations()
	{
		_sc = Global.getSysConfiguration();
		TACACSSettings tacacs = _sc.getAuthSettings().TACACS;

		ke1HostName = tacacs.TACServer1.Host;
		ke1Port = tacacs.TACServer1.Port;
		ke1Secret = tacacs.Secret1;

		ke2HostName = tacacs.TACServer2.Host;
		ke2Port = tacacs.TACServer2.Port;
		ke2Secret = tacacs.Secret2;
	}

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
	{
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		getConfigurations();
	}

	public boolean login() throws LoginException
	{
		if (callbackHandler == null)
		{
			throw new LoginException("Error: No callback handler installed to gather username and password.");
		}
		NameCallback nameCallback = new NameCallback("User Name: ");
		PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
		try
		{
			callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
		}
		catch (IOException ioex)
		{
			throw new LoginException(ioex.getMessage());
		}
		catch (UnsupportedCallbackException uscbex)
		{
			throw new LoginException("Error: callback " + uscbex.getCallback().toString() + " not supported.");
		}
		userName = nameCallback.getName();
		char[] userPassword = passwordCallback.getPassword();
		String password = userPassword == null ? "" : String.valueOf(userPassword);
		passwordCallback.clearPassword();

		// Server 2 is asked only when server 1 does not PASS.
		if (!authenticate(ke1HostName, ke1Port, ke1Secret, password)
				&& !authenticate(ke2HostName, ke2Port, ke2Secret, password))
		{
			throw new LoginException("TACACS+ login failed.");
		}
		// Set only after one of the servers accepted the credentials.
		authenticationSucceeded = true;
		return true;
	}

	/**
	 * Any failure (FAIL, ERROR, no answer, a blank host) counts as not accepted, so the next server
	 * is tried.
	 */
	private boolean authenticate(String host, int port, String secret, String password)
	{
		try
		{
			return new TACACSClient(host, port, secret, TIMEOUT_MS).login(userName, password);
		}
		catch (TACACSException e)
		{
			LOG.debug("TACACS+ server {}:{}: {}", host, port, e.getMessage());
		}
		catch (IOException e)
		{
			LOG.debug("TACACS+ server {}:{}: {}", host, port, e.toString());
		}
		return false;
	}

	public boolean commit() throws LoginException
	{
		if(_em != null)
			_em.unregister(this);
		if (!authenticationSucceeded)
		{
			return false;
		}
		principal = new JAASPrincipal(userName);
		subject.getPrincipals().add(principal);
		return true;
	}

	public boolean abort() throws LoginException
	{
		if(_em != null)
			_em.unregister(this);
		if (!authenticationSucceeded)
		{
			return false;
		}
		authenticationSucceeded = false;
		logout();
		return true;
	}

	public boolean logout() throws LoginException
	{
		if (principal != null)
		{
			subject.getPrincipals().remove(principal);
			principal = null;
		}
		userName = null;
		authenticationSucceeded = false;
		return true;
	}
}
