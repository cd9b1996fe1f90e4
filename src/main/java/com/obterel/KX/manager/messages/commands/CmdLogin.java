/*
 * Handles a login request from a connected device. Anything other than a managed Receiver in
 * desktop mode is rejected before any credentials are checked. An empty username switches to
 * auto-login: the configured auto-login user gets a freshly generated random password, which is
 * also stored in the static specialPass field. The credentials go to SIF.login, and on success the
 * new session is associated with the device. The reply carries the session id and the user's
 * preferences as a properties string.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserPreferences;

import java.security.SecureRandom;
import java.util.Random;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Simple request-response type of command
 *
 */
public class CmdLogin extends KEInCommand {
	private static final Logger LOG = Log.getLogger(CmdLogin.class);
		
	public final static int INCOMMAND_ID = 0x0300;  // = 768
	
	/**
	 * Process-wide shared state holding the last auto-login password; it is set on each auto-login
	 * and reset to null whenever a username is supplied.
	 */
	public static String specialPass = null;

	/**
	 * Reseed divisor: a nonnegative p1 leaving remainder 1 triggers reseeding, about once per
	 * 100000 draws; zero or a negative value disables reseeding.
	 */
	private static long _reseed = 100000L;
	private static Random _random = new SecureRandom();
	/**
	 * When true, each draw is mixed with hash codes and free memory instead of being used
	 * directly.
	 */
	private static boolean _weakRandom = false;
	/**
	 * Optional prefix for every generated password; null means none.
	 */
	private static String _workerName = null;

	
	public String username;
	public String password;
	
	public static final String FMT_LOGIN = "S32<username>S32<password>";
	/**
	 * The trailing string of the reply carries the preferences text built below.
	 */
	public static final String FMT_LOGIN_RESP = "R2<rc>S32<sessionId>S0";
	
	public CmdLogin() {
		super(FMT_LOGIN, FMT_LOGIN_RESP);
		this.setValidationRequired(false);
	}
	
	@Override
	public MessagePacket process(AppRequest request) {
		Device dev = request.getConnectedDevice();
		
		// (1) check the device before login: only a managed receiver in mode 1 may log in
		if ( !(dev != null && dev instanceof Receiver && dev.isManaged() && dev.getMode()==Device.DESKTOP_MODE) ){
			LOG.debug("Device to login is not managed or is not desktop {}", ((dev != null) ? dev.getId() : ""));
			return simpleRespond(request, EC.RX_MUST_BE_MANAGED_DESKTOP);
		}
		
		// (2) Authentication for login
		
		// (a) check for autologin
		if (username.isEmpty()) {
			username = Global.getAutoLoginUserName();
			password = "";
			String tempPasswd = null;
			// Long.toString always yields at least one digit, so in practice the body runs once.
			while(tempPasswd == null || tempPasswd.length() == 0) {
				long p1 = 0, p2 = 0x00;
		        if (_weakRandom) {
		        	p1 =
		                    hashCode() ^ Runtime.getRuntime().freeMemory() ^
		                    _random.nextInt() ^
		                    (((long)dev.hashCode()) << 32);
		        } else {
		        	p1 = _random.nextLong();
		        }

		        // Makes the value nonnegative so the reseed modulo test and the base-36 text work
		        // on a positive number.
		        if (p1 < 0L) {
		            p1 = -p1;
		        }

		        // Example: p1 = 300001 gives 300001 % 100000 = 1, so the shared generator is
		        // reseeded; a SecureRandom gets 8 freshly generated seed bytes, any other Random a
		        // mix of its next value, the clock, the request hash and free memory.
		        if (_reseed > 0L && p1 % _reseed == 1L) {
		        	LOG.debug("Reseeding {}", this);
		            if (_random instanceof SecureRandom) {
		                SecureRandom secure = (SecureRandom) _random;
		                secure.setSeed(secure.generateSeed(8));
		            } else {
		                _random.setSeed(_random.nextLong() ^ System.currentTimeMillis() ^
		                      request.hashCode() ^ Runtime.getRuntime().freeMemory());
		            }
		        }

	            if (_weakRandom) {
		        	p2 =
		                    hashCode() ^ Runtime.getRuntime().freeMemory() ^
		                    _random.nextInt() ^
		                    (((long)request.hashCode()) << 32);
		        } else {
		        	p2 = _random.nextLong();
		        }
		        
		        if (p2 < 0L) {
		        	p2 = -p2;
		        }
		        // Example: p1 = 35 and p2 = 36 give "z" + "10" = "z10", optionally prefixed by
		        // _workerName.
		        tempPasswd = Long.toString(p1,36) + Long.toString(p2,36);
		        if (_workerName != null)
		        	tempPasswd = _workerName + tempPasswd;
			}
			specialPass = tempPasswd;
		    // The generated value replaces the empty password, so SIF.login receives exactly what
		    // specialPass holds.
		    password = specialPass;
		} else {
			specialPass = null;
		}

		// (b) Login with username and password
		String hostname = request.getConnection().getRemoteAddr();
		// The caller's remote address is passed as the host name; any code other than SUCCESS ends
		// the request with that code.
		LoginResult ret = SIF.login(username, password, null, "OSD", hostname);
		if (ret.getRc() != EC.SUCCESS) {
			LOG.debug("Login failed from {}", hostname);
			return simpleRespond(request, ret.getRc());
		}

		// Login success. Associate the session with the device
		String sessionId = ret.getSessionId();
		LOG.debug("login succeeded with sessionid={} from {}", sessionId, hostname);
		// If no session is found, the device association below still runs and the reply falls
		// through to UNEXPECTED_FATAL_ERROR.
		LoginSession session = (LoginSession) Global.getSessionManager().getSession(sessionId);
		
		Global.getDeviceManager().associateSession(dev, session);
		
		// Get preferences for this user
		EC rc = EC.UNEXPECTED_FATAL_ERROR;
		if ( session != null ) {
			User user = session.getLoginUser();

			if (user != null) {
				try {
					UserPreferences up = SIF.getUserPreferences(sessionId, user.getId());
					// By operator precedence, a null preferences object yields an empty string
					// with no userType; otherwise "userType=" is appended directly after the
					// preferences text with no separator added here.
					String ppts = up==null? "" : up.toPropertiesString() +"userType="+session.getUserType();
					return getOutputMatcher().put(request.getResponseCmd(), EC.SUCCESS.getValue(), sessionId, ppts);
				} catch (DataAccessException e) {
					e.printStackTrace();
					// The database error code replaces the fatal default.
					rc = e.getErrorCode();
				}
			}
		}

		LOG.debug("Login success, but user preferences cannot be retrieved {}", hostname);
		// The login itself succeeded, but this reply carries only an error code and no session id.
		return simpleRespond(request, rc);
	}
}
