/*
 * Flat public-field snapshot of a LoginSession for serialization, holding the masked id, handle,
 * auth method, source address, timestamps and, when a login user resolves, that user's id, name
 * and role text.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.users.Roles;
import com.obterel.KX.manager.users.User;

public class POJO_Session{
  public int handle;
  public String id;
  public String userid;
  public String username;
  public String role;
  public String sessionType;
  public String sourceAddr;
  public long created;
  public long lastAccessed;
  
  public POJO_Session(){
    
  }
  
  public POJO_Session(LoginSession s){
    this.id = s.getMaskedId();
    this.handle=s.getHandle();
    User u = s.getLoginUser();
    // The user fields stay null when there is no login user.
    if(u!=null){
      this.userid = u.getId();
      this.username = u.getName();
      this.role = Roles.getRoleStr(u.getRole());
    }
    this.sessionType = s.getConnectionMethod();
    this.sourceAddr = s.getSourceAddr();
    this.lastAccessed = s.getAccessed();
    this.created = s.getCreationTime();
  }  
}
