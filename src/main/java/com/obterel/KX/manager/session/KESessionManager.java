/*
 * Jetty session manager that creates LoginSession objects, either from HTTP requests (recording
 * the client address) or directly with an idle timeout. It lists valid sessions, optionally only
 * the authenticated ones. It also builds handle-ordered snapshots, kills sessions by handle while
 * posting events, and kills a removed user's sessions. doStart must run before killSession or
 * onEvent, since it sets the shared static _em.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.SessionEvent;
import com.obterel.KX.manager.events.UserEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.users.User;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.session.AbstractSession;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.HashedSession;

public class KESessionManager extends HashSessionManager {
  /**
   * Used when newLoginSession receives -1.
   */
  static final int DEFAULT_LOGIN_TIMEOUT = 1800;	//second
 	private static EventManager _em = null;
  
	@Override
	public void doStart() throws Exception
	{
		super.doStart();
		
		_em = Global.getEventManager();
		_em.register(this);
	}
	
  /**
   * -1 selects the 1800-second default; any other value goes straight to setMaxInactiveInterval.
   */
  public LoginSession newLoginSession(int timeout){
	  LoginSession session = new LoginSession(this);
	  
	  if (timeout == -1)
		  timeout = DEFAULT_LOGIN_TIMEOUT;
	  session.setMaxInactiveInterval(timeout);

	  this.addSession(session, true);
	  return session;
  }

  public LoginSession newLoginSession() {
  	return newLoginSession(-1);
  }

  @Override
  protected AbstractSession newSession(HttpServletRequest request){
    LoginSession s = new LoginSession(this, request);
    s.setSourceAddr(request.getRemoteAddr());
    return s;
  }
  
  public LoginSession[] getSecuredSessions(){
    return(getAllSessions(true));
  }
  
  public LoginSession[] getAllSessions(){
    return(getAllSessions(false));
  }
  
  /**
   * The array is sized from getSessions() at entry, and the loop stops once it is full. Invalid
   * sessions are skipped, and copyOf trims to the number kept. "Secured" here means getAuth() is
   * non-null, not the isSecured attribute.
   */
  private LoginSession[] getAllSessions(boolean securedOnly){
    LoginSession[] sessionList = new LoginSession[getSessions()];
    int count = 0;
    Iterator<HashedSession> i = _sessions.values().iterator();
    while(i.hasNext() && count<sessionList.length){

      LoginSession session = (LoginSession) i.next();
      if (session.isValid()) {
      	if (!securedOnly || (session.getAuth() != null)) { 
      		sessionList[count++] = session;
      	}
      }
    }
    return Arrays.copyOf(sessionList, count);
  }
  
  /**
   * Insertion sort, ascending by handle, where >= keeps arrival order for equal handles. With
   * handles 5 then 2: 5 lands at index 0, then 2 < 5 shifts 5 to index 1 and 2 takes index 0.
   */
  public POJO_Session[] getPOJOSessions(String sessionId){
    LoginSession[] slist = getSecuredSessions();
    POJO_Session[] output = new POJO_Session[slist.length];
    
    int i = 0;
    for(LoginSession s : slist){
      POJO_Session tmp = new POJO_Session(s);
      
      // insertion sort by handle
      int j = 0;
      for (; j < i; j++) {
      	if (tmp.handle >= output[j].handle)
      		continue;
      	for (int k = i; k > j; k--)
      		output[k] = output[k-1];
      	break;
      }
      output[j] = tmp;
    	i++;
    }
    return(output);
  }

  public void killSession(LoginSession session){
    // The event is posted before invalidate, so listeners still see a valid session.
    _em.post(new SessionEvent(KEEvent.ET_OPER_SESSION_KILLED, session));
    session.invalidate();
  }
  
  /**
   * Each handle is parsed as a decimal int, and a NumberFormatException propagates. Unmatched
   * handles are ignored. The caller's own session is skipped and sets SELF_SESSION_NOT_KILLED
   * while the other sessions are still killed.
   */
  public EC killSessions(String sessionId, String[] killList){
    LoginSession[] slist = getSecuredSessions();
    EC ret = EC.SUCCESS;
    
    for(String handle : killList) {
    	int nHandle = Integer.parseInt(handle);
      for(LoginSession s : slist){
        if(nHandle == s.getHandle()) {
          if(s.getId().equals(sessionId)) //killing self not allowed
          	ret = EC.SELF_SESSION_NOT_KILLED;
          else
          	killSession(s);
        	break;
        }
      }
    }
    
    return(ret);
  }

  @Subscribe
  public void onEvent(UserEvent e) {
    // For user event ET_USER_REMOVED, every authenticated session logged in as that user is killed.
    if(e.getEventType() == KEEvent.ET_USER_REMOVED) {
      LoginSession[] slist = getSecuredSessions();
      String userId = e.getUser().getId();
    
      if(userId != null)
      	for(LoginSession s : slist){
      		User u = s.getLoginUser();
      		if(u != null && u.getId().equals(userId))
      			killSession(s);
      	}
    }
  }
  
  public String getUsername(String sessionId) {
  	// Returns null for unknown ids; the cast relies on this manager creating only LoginSession
  	// instances.
  	LoginSession session = (LoginSession) getSession(sessionId);
  	if (session != null) {
  		return session.getUsername();
  	}
  	else
  		return null;
  }

  public String getUserId(String sessionId) {
  	LoginSession session = (LoginSession) getSession(sessionId);
  	if (session != null) {
  		return session.getUserId();
  	}
  	else
  		return null;
  }
    
  public User getLoginUser(String sessionId){
  	LoginSession session = (LoginSession) getSession(sessionId);
  	if (session != null) {
  		return session.getLoginUser();
  	}
  	else
  		return null;
  }
}
