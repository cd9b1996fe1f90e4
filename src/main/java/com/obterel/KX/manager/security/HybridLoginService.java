/*
 * Jetty LoginService that decides which backend checks a user's credentials, using four enable
 * flags read from AuthSettings. doStart must run before login, because it pulls the event,
 * configuration and user managers from Global, registers for AuthChangedEvent and sets the initial
 * flags. The JAAS services are built and started lazily by synchronized getters. They are stopped
 * and dropped when a settings event disables them. A successful remote login creates or updates
 * the local User record and saves which backend succeeded as its auth type, so that validate and
 * logout can route back to the same service.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.config.AuthSettings;
import com.obterel.KX.manager.config.SystemConfiguration;
import com.obterel.KX.manager.events.AuthChangedEvent;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LoginEvent;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.users.Roles;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserException;
import com.obterel.KX.manager.users.UserManager;
import com.google.common.eventbus.Subscribe;

import java.net.URL;
import java.util.Set;

import org.eclipse.jetty.plus.jaas.JAASLoginService;
import org.eclipse.jetty.plus.jaas.JAASUserPrincipal;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * HybridLoginService
 * <p/>
 * A LoginService that tries local authentication first and then falls back
 * to the enabled LDAP, RADIUS and TACACS+ JAAS login services.
 */
public class HybridLoginService extends AbstractLifeCycle implements LoginService {
    private static final Logger LOG = Log.getLogger(HybridLoginService.class);
    protected String _name;

    /**
     * _lls always exists because the constructor creates it, while each JAAS service field stays
     * null until its getter first runs with that backend enabled.
     */
    private final LocalLoginService _lls;
    private JAASLoginService _jaaslsLDAP = null;
    private JAASLoginService _jaaslsRadius = null;
    private JAASLoginService _jaaslsTacacs = null;

    /**
     * The flags stay true until doStart or an AuthChangedEvent overwrites them from AuthSettings.
     */
    private boolean _localAuthEnabled = true;
    private boolean _ldapAuthEnabled = true;
    private boolean _radiusAuthEnabled = true;
    private boolean _tacacsAuthEnabled = true;

    private SystemConfiguration _sc;
    private EventManager _em;
    private UserManager _um;
	private static String loginConfigFile = "login.conf";

    public HybridLoginService(){
    	_lls = new LocalLoginService();
    	
		// When the resource is found, its URL is set as the JVM-wide JAAS config property, which
		// affects every JAAS login in the process.
		URL path = HybridLoginService.class.getClassLoader().getResource(loginConfigFile);
		if (path == null) {
			LOG.warn("ldaplogin.conf is not found.");
		} else {
			String configPath = path.toString();
			System.setProperty("java.security.auth.login.config", configPath);
			LOG.debug("JAAS config file is set to {}", configPath);
		}
    }
    
    /**
     * Returns null when LDAP is disabled and no service exists. A start failure is only printed,
     * and the instance stays cached, so later calls return it without trying to start it again.
     */
    public synchronized JAASLoginService 	getLDAPJAASLoginService()
    {
    	// Enabled & not running
    	if (_jaaslsLDAP == null && _ldapAuthEnabled) {
			_jaaslsLDAP = new KELdapLoginService();
			try {
				_jaaslsLDAP.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return _jaaslsLDAP;
    }
    
    /**
     * Follows the same lazy create-and-start rule as the LDAP getter, for RADIUS.
     */
    public synchronized JAASLoginService getRadiusJAASLoginService()
    {
    	// Enabled & not running
    	if (_jaaslsRadius == null && _radiusAuthEnabled) {
			_jaaslsRadius = new KERadiusLoginService();
			try {
				_jaaslsRadius.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return _jaaslsRadius;
    }
    
    /**
     * Follows the same lazy create-and-start rule as the LDAP getter, for TACACS+.
     */
    public synchronized JAASLoginService getTacacsJAASLoginService()
    {
    	// Enabled & not running
    	if (_jaaslsTacacs == null && _tacacsAuthEnabled) {
			_jaaslsTacacs = new KETacacsLoginService();
			try {
				_jaaslsTacacs.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return _jaaslsTacacs;
    }   
    
    @Subscribe
    public void onEvent(AuthChangedEvent e) 
    {
    	// Enabling a backend here starts nothing; its service is built on the next getter call. A
    	// change to local auth only flips the flag, and _lls is neither started nor stopped.
    	AuthSettings auth = e.getAuthSettings();
    	_localAuthEnabled = auth.LocalAuthEnable;
    	_ldapAuthEnabled = auth.LDAP.LDAPEnable;
    	_radiusAuthEnabled = auth.Radius.RadEnable;
    	_tacacsAuthEnabled = auth.TACACS.TACEnable;
    	
    	if(!_ldapAuthEnabled && _jaaslsLDAP != null)
    	{
    		try {
				_jaaslsLDAP.stop();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The field is cleared even if stop threw, so a later re-enable makes the getter build
			// a fresh service.
			_jaaslsLDAP = null;
    	}
    	
    	if(!_radiusAuthEnabled && _jaaslsRadius != null)
    	{
    		try {
				_jaaslsRadius.stop();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    		_jaaslsRadius = null;
    	}
    	
    	if(!_tacacsAuthEnabled && _jaaslsTacacs != null)
    	{
    		try {
				_jaaslsTacacs.stop();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    		_jaaslsTacacs = null;
    	}
    }

    public LocalLoginService getLocalLoginService() {
    	return _lls;
    }
    
    public boolean isLocalAuthEnabled() {
    	return _localAuthEnabled;
    }
    
    public boolean isLdapAuthEnabled() {
    	return _ldapAuthEnabled;
    }
    
    public boolean isRadiusAuthEnabled() {
    	return _radiusAuthEnabled;
    }
    
    public boolean isTacacsAuthEnabled() {
    	return _tacacsAuthEnabled;
    }
    
    /* ------------------------------------------------------------ */
    public void setName(String name) {
        // The name can change only while the service is not running.
        if (isRunning())
            throw new IllegalStateException("Running");
        this._name = name;
    }

    /* ------------------------------------------------------------ */
    /**
     * @return the name
     */
    @Override
    public String getName() {
        return _name;
    }

// decide who does the authentication, and create a remote user if needed
    @Override
    public UserIdentity login(String username, Object credentials) {
		UserIdentity ui = null;
		
		// u is looked up once and reused by every branch. Null means there is no local record, so
		// only a remote backend can succeed, and it creates the record.
		User u = _um.getUserByName(username);
		// Stored on the user only after a success, so AUTH_NOTSPECIFIED is never written.
		int authType = User.AUTH_NOTSPECIFIED;
		if( u != null)
		{
			// A disabled user fails at once with a failed-login event, before any backend is
			// tried, remote ones included.
			if(u.isDisabled()){
				_em.post(new LoginEvent(KEEvent.ET_OPER_LOGIN_FAILED, username));
				return null;
			}
				
			// The local check runs only for users marked local. A failed local check leaves ui
			// null, so LDAP is tried next.
			if(_localAuthEnabled && u.isLocal() )
			{
				ui = _lls.login(username, credentials);
				authType = User.AUTH_LOCAL;
			}
		}
		
		// _lls.login failed
		if(_ldapAuthEnabled && ui == null)
		{
			// The cast matches the only type the getter creates and is needed for getGroups.
			KELdapLoginService jls = (KELdapLoginService) getLDAPJAASLoginService();
			if(jls != null)
			{
				ui = jls.login(username, credentials);
				if(ui != null) //authenticated by LDAP successfully
				{
					// Groups come from the authenticated subject. They go to createRemoteUser for
					// a new user or to setUserGroupsByName for an existing one.
					String[] groups = jls.getGroups(ui.getSubject());
					// Exactly one role is given: USER for a newly created remote user, otherwise
					// the existing user's own role string.
					String[] roles = new String[1];
					if( u == null ) //no local user, has to create one
					{
						try {
							// On UserException u stays null, but roles[0] is still set and the
							// identity is still rebuilt.
							u = _um.createRemoteUser(username, User.AUTH_LDAP, groups);
						} catch (UserException e) {
							e.printStackTrace();
						}
						roles[0] = Roles.getRoleStr(Roles.USER);						
					}
					else //update groups
					{
						_um.setUserGroupsByName(u.getId(), groups);
						roles[0] = Roles.getRoleStr(u.getRole());
					}	
					// The identity is rebuilt with this one-element role array, so any roles the
					// JAAS module reported are replaced.
					ui = jls.getIdentityService().newUserIdentity(ui.getSubject(), ui.getUserPrincipal(), roles);
					authType = User.AUTH_LDAP;
				}
			}
		}
		
		// RADIUS is tried only when local and LDAP both left ui null, and its block follows the
		// LDAP steps with AUTH_RADIUS.
		if(ui == null && _radiusAuthEnabled)
		{
			KERadiusLoginService jls = (KERadiusLoginService) getRadiusJAASLoginService();
			if(jls != null)
			{
				ui = jls.login(username, credentials);
				if(ui != null) //authenticated by RADIUS successfully
				{
					String[] groups = jls.getGroups(ui.getSubject());
					String[] roles = new String[1];
					if( u == null ) //no local user, has to create one
					{
						try {
							u = _um.createRemoteUser(username, User.AUTH_RADIUS, groups);
						} catch (UserException e) {
							e.printStackTrace();
						}
						roles[0] = Roles.getRoleStr(Roles.USER);						
					}
					else //update groups
					{
						_um.setUserGroupsByName(u.getId(), groups);
						roles[0] = Roles.getRoleStr(u.getRole());
					}	
					ui = jls.getIdentityService().newUserIdentity(ui.getSubject(), ui.getUserPrincipal(), roles);
					authType = User.AUTH_RADIUS;
				}
			}
		}
		
		// TACACS+ is the last backend, reached only if all earlier ones failed or were off, and
		// follows the same steps with AUTH_TACACS.
		if(ui == null && _tacacsAuthEnabled)
		{
			KETacacsLoginService jls = (KETacacsLoginService) getTacacsJAASLoginService();
			if(jls != null)
			{
				ui = jls.login(username, credentials);
				if(ui != null) //authenticated by TACACS+ successfully
				{
					String[] groups = jls.getGroups(ui.getSubject());
					String[] roles = new String[1];
					if( u == null ) //no local user, has to create one
					{
						try {
							u = _um.createRemoteUser(username, User.AUTH_TACACS, groups);
						} catch (UserException e) {
							e.printStackTrace();
						}
						roles[0] = Roles.getRoleStr(Roles.USER);						
					}
					else //update groups
					{
						_um.setUserGroupsByName(u.getId(), groups);
						roles[0] = Roles.getRoleStr(u.getRole());
					}	
					ui = jls.getIdentityService().newUserIdentity(ui.getSubject(), ui.getUserPrincipal(),roles);
					authType = User.AUTH_TACACS;
				}
			}
		}

		// A remote login whose local user could not be created fails as well.
		if(ui == null || u == null)
		{
			ui = null;
			_em.post(new LoginEvent(KEEvent.ET_OPER_LOGIN_FAILED, username));
		}
		else{
			_em.post(new LoginEvent(KEEvent.ET_OPER_LOGIN_SUCCEEDED, username));
			// getUserLoginService later reads this auth type to send validate and logout back to
			// the backend that accepted the user.
			u.setAuthType(authType);
		}
			
        return ui;
    }
    
    /**
     * Routes by the stored auth type of the user named in the identity's principal. A missing user
     * or an unrecognized type gives null. For a remote type the getter may build and start the
     * service, and it gives null if that backend is disabled with no instance.
     */
    private LoginService getUserLoginService(UserIdentity user)
    {
		String username = user.getUserPrincipal().getName();
		User u = _um.getUserByName(username);
		
		if(u == null)
			return null;
		
		switch(u.getAuthType())
		{
		case User.AUTH_LOCAL:
			return _lls;
		case User.AUTH_LDAP:
			return getLDAPJAASLoginService();
		case User.AUTH_RADIUS:
			return getRadiusJAASLoginService();
		case User.AUTH_TACACS:
			return getTacacsJAASLoginService();
		default:
			return null;
		}
    }

    @Override
    public boolean validate(UserIdentity user) {
        boolean validated = false;

        // A null service, from a missing user, an unknown auth type or a disabled backend, makes
        // validation fail.
        LoginService ls = getUserLoginService(user);
        if(ls != null)
        	validated = ls.validate(user);
        
        return validated;
    }

    /* ------------------------------------------------------------ */
    @Override
    public IdentityService getIdentityService() {
		// Local identities use this identity service, while remote identities are built by each
		// JAAS service's own identity service.
		return _lls.getIdentityService();
    }

    /* ------------------------------------------------------------ */
    @Override
    public void setIdentityService(IdentityService service) {
		_lls.setIdentityService(service);
    }

    /* ------------------------------------------------------------ */
    /**
     * Logs the user out of the login service that authenticated it
     * (only when JAAS principals are present) and posts a logout event.
     * 
     * @see org.eclipse.jetty.security.LoginService#logout(org.eclipse.jetty.server.UserIdentity)
     */
    @Override
    public void logout(UserIdentity user) {
		LoginService ls = getUserLoginService(user);
		if(ls != null)
		{
			// Without a backend from getUserLoginService nothing happens, and no logout event is
			// posted.
			Set<JAASUserPrincipal> userPrincipals = user.getSubject().getPrincipals(JAASUserPrincipal.class);
			if (userPrincipals.size() > 0)
			{
				ls.logout(user);
			}
			
			
	        String username = user.getUserPrincipal().getName();
	        _em.post(new LoginEvent(KEEvent.ET_OPER_LOGOUT, username));
		}

    }

    protected void doStart() throws Exception 
    {
    	super.doStart();

    	// _em, _sc and _um are assigned only here, so login and the event handler depend on
    	// doStart having run.
    	_em = Global.getEventManager();
    	_em.register(this);
    	
    	_sc = Global.getSysConfiguration();
    	_um = Global.getUserManager();
    	// The user manager gets the local service even when local auth is disabled.
    	_um.setLoginService(_lls);

    	AuthSettings as = _sc.getAuthSettings();
    	_localAuthEnabled = as.LocalAuthEnable;
    	_ldapAuthEnabled = as.LDAP.LDAPEnable;
    	_radiusAuthEnabled = as.Radius.RadEnable;
    	_tacacsAuthEnabled = as.TACACS.TACEnable;

    	// Enabled & not running
    	if (_localAuthEnabled) {
			_lls.start();
		}
    	
    	// The getters are called here only for their side effect of building and starting each
    	// enabled JAAS service before the first login.
    	if (_ldapAuthEnabled) {
    		getLDAPJAASLoginService();
		}

    	if (_radiusAuthEnabled) {
    		getRadiusJAASLoginService();
		}
	
    	if (_tacacsAuthEnabled) {
    		getTacacsJAASLoginService();
		}
    }

	@Override
	protected void doStop() throws Exception {
		// Stops only services that exist and are running. A stop exception propagates and skips
		// the remaining stops and super.doStop.
		if(_lls.isStarted())
			_lls.stop();
		
		if (_jaaslsLDAP != null && _jaaslsLDAP.isStarted()) {
			_jaaslsLDAP.stop();
		}
		
		if (_jaaslsRadius != null && _jaaslsRadius.isStarted()) {
			_jaaslsRadius.stop();
		}

		if (_jaaslsTacacs != null && _jaaslsTacacs.isStarted()) {
			_jaaslsTacacs.stop();
		}

		super.doStop();
	}    
	
}
