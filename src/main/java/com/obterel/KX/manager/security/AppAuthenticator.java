/*
 * Connects login and logout requests to Jetty's LoginService and the session manager. init must
 * run first, because it fetches the login service, session manager and event manager from Global
 * into the fields every other method uses. login checks credentials, drops any earlier session and
 * creates a secured LoginSession that carries a Jetty SessionAuthentication. validRequest
 * refreshes a session's access time. logout reverses login and posts a session-closed event.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.SessionEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.session.LoginSession;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

public class AppAuthenticator {
	LoginService _loginService = null;
	KESessionManager _sessionMgr = null;
	EventManager _em = null;
	
    public void init() 
    {
    	_loginService = Global.getLoginService();
    	_sessionMgr = Global.getSessionManager();
    	_em = Global.getEventManager();
	}
 
    /**
     * Always returns 0, and an unknown id or a session without an authentication is left alone and
     * posts no event.
     */
    public int logout(String sessionId)
    {
    	LoginSession session = (LoginSession)_sessionMgr.getSession(sessionId);
    	if(session != null)
    	{
    		SessionAuthentication sa = session.getAuth();
    		if (sa != null)
    		{
    			UserIdentity user = sa.getUserIdentity();
    			if(user != null)
    				_loginService.logout(user);
    			// The closed event and the invalidation happen whenever the session holds an
    			// authentication, even if it has no user identity.
    			_em.post(new SessionEvent(KEEvent.ET_OPER_SESSION_CLOSED, session));
    			session.invalidate();
    		}    			
    	}
    	return 0;    	
    }
    
	public LoginResult login( String username, String password, String insessionId, String loginMethod, String sourceAddr )
    {
		// A null identity is the only failure path, and it returns before any session is touched,
		// so a caller's existing session stays valid after a wrong password.
		UserIdentity identity = _loginService.login(username,password);
		if (identity == null) 
		{
			return new LoginResult(EC.FAIL);
		}
		else
		{	
		    LoginSession session = null;
			// The caller's old session is invalidated only after the credentials succeed, so a
			// successful re-login always gets a new session id.
			if(insessionId != null)
			{
				LoginSession previous = (LoginSession)_sessionMgr.getSession(insessionId);
				if(previous != null)
					previous.invalidate();
			}
			session = _sessionMgr.newLoginSession();
			session.setSourceAddr(sourceAddr);			
			session.setSecured();
			
			//Set jetty userIdentity authentication to session
		    Authentication cached = new SessionAuthentication(loginMethod, identity, null);
		    // The key is the one Jetty uses for a session's cached authentication.
		    session.setAttribute(SessionAuthentication.__J_AUTHENTICATED, cached);
		    String sessionId = session.getId();
			
		    // The returned LoginResult always carries a null permission set.
		    PermissionsByUser perm = null;
		    return new LoginResult(EC.SUCCESS, sessionId, perm);
		}
    }
	
    /**
     * cmd is not used here, and a null or unknown id returns null.
     */
    public LoginSession validRequest(int cmd, String sessionId)
    {
    	if(sessionId == null)
    		return null;
  
		LoginSession session = (LoginSession)_sessionMgr.getSession(sessionId);
		if(session != null)
		{
			session.access(System.currentTimeMillis());
		}
    	return session;    	
    }
    
}
