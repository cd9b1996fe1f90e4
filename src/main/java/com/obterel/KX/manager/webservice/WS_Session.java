package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.session.POJO_Session;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 *  Session related web services
 */
@Path("/sessions")
public class WS_Session extends WS_BaseForJSON {

  /**
   * Request : sessions/:id
   */
  @GET
  @Path("/{id}")
  public WSResponse getSession(@Context SessionId sessionid, @PathParam("id") String id) {
    return new WSResponse(EC.UNIMPLEMENTED);
  }

  /**
   * Request : sessions
   */
  @GET
  public WSResponse getSessions(@Context SessionId sessionid) {
    POJO_Session[] slist = SIF.getSessions(sessionid.get());
    return new WSResponse("sessions", slist);
  }

  /**
   * Request : to destroy specific sessions
   * DELETE sessions?sessions=142109AT00100202,142109AT00100201
   */
  @DELETE
  public WSResponse killSession(@Context SessionId sessionid
  , @QueryParam("sessions") String toBeKilled) {
    // Ids are split on commas with no trimming. "a,b" gives two ids. An empty value gives one
    // empty id. Without the parameter the input is invalid.
    if (toBeKilled == null) {
      return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
    }
    String[] killList = toBeKilled.split(",");
    EC ret = SIF.killSessions(sessionid.get(), killList);

    // A single failed kill returns its error code directly
    if ((killList.length == 1) && (ret != EC.SUCCESS)) {
      return new WSResponse(ret);
    }

    // When more than one session is killed, the reply is the session list after the kills. Any
    // failure is attached as an extra code.
    WSResponse resp = getSessions(sessionid);
    if (ret != EC.SUCCESS) {
      resp.addExtraECs(ret);
    }
    return resp;
  }

}
