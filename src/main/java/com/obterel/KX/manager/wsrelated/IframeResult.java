/*
 * Wraps a WSResponse as JSON assigned to a script variable inside a script tag and returns it as a
 * 200 response.
 */
package com.obterel.KX.manager.wsrelated;

import com.obterel.KX.manager.util.OSMapper;

import javax.ws.rs.core.Response;

public class IframeResult
{
  private WSResponse _wsResp;

  public IframeResult(WSResponse wsResp)
  {
     _wsResp = wsResp;
  }

  public Response output()
  {
	  String result = "<script> var _ajax_return_obj = " + toScriptJson(OSMapper.toJson(_wsResp)) + ";</script>";
	  
      return Response.ok(result).build();
  }

  /**
   * Escapes <, > and & as JavaScript unicode escapes, so the JSON cannot close the script tag and
   * still parses as the same string.
   */
  private static String toScriptJson(String json)
  {
      if (json == null) return null;
      return json.replace("<", "\\u003c")
                 .replace(">", "\\u003e")
                 .replace("&", "\\u0026");
  }
}
