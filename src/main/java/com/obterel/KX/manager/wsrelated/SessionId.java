/*
 * A mutable holder for a session id string, which resource methods read through get().
 */
package com.obterel.KX.manager.wsrelated;

public class SessionId
{
  private String _sessionId;

  public SessionId(String id)
  {
     _sessionId = id;
  }

  public String get()
  {
     return _sessionId;
  }

  public void set(String id)
  {
     _sessionId = id;
  }
}
