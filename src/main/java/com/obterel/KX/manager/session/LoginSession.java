/*
 * Jetty hashed session that carries login details. It holds a process-wide handle, a user name, a
 * User and an authentication, each read lazily from session attributes or managers and cached in
 * fields. Sessions built without a request share one FakedRequest. A secured session posts a
 * timeout event before Jetty's own timeout runs.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.SessionEvent;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.users.Roles;
import com.obterel.KX.manager.users.User;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.HashedSession;

/**
 * Jackson skips these properties when a session is serialized.
 */
@JsonIgnoreProperties({"attributeNames", "servletContext", "session", "sessionContext"})
public class LoginSession extends HashedSession {
	private static final String SESSION_SECURED = "org.eclipse.jetty.security.sessionKnownOnlytoAuthenticated";
	
	public static final int SESSION_KILLED = 1;
	public static final int SESSION_TIMEOUT = 2;
	
	// Atomic so that handles stay unique across threads, starting at 1.
	private static final AtomicInteger handleGenerator = new AtomicInteger(1);
  private int _handle = handleGenerator.getAndIncrement();
  private String _userName;
  private User _loginUser;
  private SessionAuthentication _auth;
  private String _sourceAddr;

  static final HttpServletRequest fakedHttpRequest = new FakedRequest();

  // Replaces all but the last four characters with asterisks and keeps the length, so "abcdefghij"
  // becomes "******ghij". A null id gives "".
  public static String maskSessionId(String id) {
  	String mask = "********************************";
  	String maskedId;
  	
  	if (id == null)
  		maskedId = "";
  	else {
	  	int lastfour = id.length() - 4;
	  	maskedId = mask.substring(0, lastfour) + id.substring(lastfour);
  	}
  	
  	return maskedId;
  }

  public String getMaskedId() {
  	return maskSessionId(getId());
  }
  
  LoginSession(HashSessionManager hashSessionManager, HttpServletRequest request) {
    super(hashSessionManager, request);
  }
  
  public LoginSession(HashSessionManager hashSessionManager) {
  	super(hashSessionManager, fakedHttpRequest);
  }
  
  @Override
  protected void timeout() throws IllegalStateException {
  	// Only sessions marked through setSecured post the event.
  	if (isSecured()) {
  		Global.getEventManager().post(new SessionEvent(KEEvent.ET_OPER_SESSION_TIMEOUT, this));
  	}
  	
  	super.timeout();
  }

  @Override
  public boolean access(long time) {
  		return super.access(time);
  }

  public void setSecured(){
    setAttribute(SESSION_SECURED, Boolean.TRUE);
  }
  
  public boolean isSecured(){
    Boolean secured = (Boolean)getAttribute(SESSION_SECURED);
    if(secured!=null){
      return(secured.equals(Boolean.TRUE));
    }
    return(false);
  }

  public boolean isAdmin(){
    if(getLoginUser() != null){
      return(Roles.isAdmin(_loginUser.getRole()));
    }
    return(false);
  }
  
  // Once found, the value is cached; while it is null, the attribute is read again on each call.
  public SessionAuthentication getAuth(){
  	if (_auth == null) {
  		_auth = (SessionAuthentication) getAttribute(SessionAuthentication.__J_AUTHENTICATED);
  	}

  	return(_auth);
  }
  
  public void setUsername(String uname) { 
  	_userName = uname;
  }
  
  // When authenticated, the principal name overwrites any setUsername value on every call.
  public String getUsername() { 
    if(getAuth() != null) {
      UserIdentity uid = _auth.getUserIdentity();
      _userName = uid.getUserPrincipal().getName();
    }
    return(_userName);
  }
  
  // The result is cached once found. The lookup uses _userName, which getUsername has just
  // refreshed.
  public User getLoginUser(){
  	if (_loginUser == null) {
	    String uname = getUsername();
	    if (uname != null)
	    	_loginUser = Global.getUserManager().getUserByName(_userName);
  	}

  	return(_loginUser);
  }
  
  // Returns -1 when no login user resolves.
  public int getUserType(){
    if(getLoginUser()!=null){
      return(_loginUser.getRole());
    }
    return(-1);
  }
  
  public String getUserId(){
    if(getLoginUser()!=null){
      return(_loginUser.getId());
    }
    return(null);
  }
  
  // Returns "" when the session is not authenticated.
  public String getConnectionMethod(){
    if(getAuth()!=null){
      return(_auth.getAuthMethod());
    }
    return("");
  }
  
  public void setLoginUser(User loginUser){
    _loginUser = loginUser;
  }
  
  public String getSourceAddr(){
    return(_sourceAddr);
  }
  
  public void setSourceAddr(String sourceAddr){
    _sourceAddr = sourceAddr;
  }
  
  public int getHandle(){
    return(_handle);
  }
}
