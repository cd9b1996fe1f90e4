/*
 * Stand-in for the jradiusclient RADIUS client library, which no registry serves. The RADIUS
 * work itself is handed to tinyradius (org.tinyradius, from Maven Central).
 */
package net.sourceforge.jradiusclient.jaas;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import net.sourceforge.jradiusclient.RadiusClient;
import net.sourceforge.jradiusclient.RadiusPacket;
import net.sourceforge.jradiusclient.exception.RadiusException;

/**
 * The JAAS side of the RADIUS client: a subclass gathers the credentials in login() and checks them
 * with authenticate(); commit() then adds the user to the subject.
 */
public abstract class RadiusLoginModule implements LoginModule {
	protected String userName;
	protected String sharedSecret;
	protected String hostName;
	protected int authPort = 1812;
	protected int acctPort = 1813;
	protected int numRetries = 1;
	protected CallbackHandler callbackHandler;
	protected RadiusClient radiusClient;
	protected boolean authenticationSucceeded = false;
	private Subject _subject;
	private Principal _principal;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		_subject = subject;
		this.callbackHandler = callbackHandler;
	}

	/**
	 * Sends the request to the server of radiusClient; a reject or no answer is a LoginException.
	 */
	protected void authenticate(RadiusPacket accessRequest, int retries) throws LoginException {
		boolean accepted;
		try {
			accepted = radiusClient.authenticate(accessRequest, retries);
		} catch (IOException e) {
			throw new LoginException("No answer from RADIUS server " + hostName + ":" + authPort + ": " + e.getMessage());
		} catch (RadiusException e) {
			throw new LoginException(e.getMessage());
		}
		if (!accepted) {
			throw new FailedLoginException("Access rejected by RADIUS server " + hostName + ":" + authPort);
		}
	}

	public boolean commit() throws LoginException {
		if (!authenticationSucceeded) {
			return false;
		}
		final String name = userName;
		_principal = new Principal() {
			public String getName() {
				return name;
			}
		};
		_subject.getPrincipals().add(_principal);
		return true;
	}

	public boolean abort() throws LoginException {
		authenticationSucceeded = false;
		return logout();
	}

	public boolean logout() throws LoginException {
		if (_principal != null) {
			_subject.getPrincipals().remove(_principal);
			_principal = null;
		}
		userName = null;
		return true;
	}
}
