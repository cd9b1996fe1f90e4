/*
 * Serves receiver requests under /devices/rxs: listing managed and, optionally, unmanaged
 * receivers, reading one receiver or its status, and moving a device into management or removing
 * it. It also sets a receiver's mode and properties and connects it to or disconnects it from a
 * target. Handlers pass the caller's session id to SIF and wrap the returned object or EC status
 * in a WSResponse. Most inputs come from the query string: mode and port are parsed to integers,
 * properties are built from the remaining query parameters, and the connection mode name goes
 * through TargetPerm.name2mode. Target listing is the one call that uses the receiver's own
 * session instead of the caller's.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.serviceInterface.Properties;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

@Path("/devices/rxs")
public class WS_Receiver extends WS_BaseForJSON {

  @GET
  @Path("/{id}")
  public WSResponse getReceiver(@Context SessionId sessionid, @PathParam("id") String devId) {
    // When SIF returns no receiver the reply is EC.FAIL; the status and targets handlers use the
    // same lookup and the same fallback.
    Receiver r = SIF.getReceiver(sessionid.get(), devId);

    if (r != null) {
      return new WSResponse("RX", r);
    }
    return new WSResponse(EC.FAIL);
  }

  /*********************************************************************************************
   * Request: GET rxs?activeOnly=true
   */
  @GET
  public WSResponse getReceiverList(@Context SessionId sessionid
      , @QueryParam("activeOnly") @DefaultValue("false") boolean activeOnly
      , @QueryParam("includeUnmanaged") @DefaultValue("false") boolean includeUnmanaged) {
    try {
      // activeOnly is forwarded to SIF, while includeUnmanaged triggers a second query. With
      // ?includeUnmanaged=true the response holds both "RXs" and "unmanagedRXs"; otherwise it
      // holds only "RXs".
      POJO_ReceiverShort[] rlist = SIF.getReceivers(sessionid.get(), activeOnly);

      POJO_ReceiverShort[] unmanaged;
      if (includeUnmanaged) {
        unmanaged = SIF.getUnmanagedReceivers(sessionid.get());
        return new WSResponse("RXs", rlist, "unmanagedRXs", unmanaged);
      }

      return new WSResponse("RXs", rlist);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e.getErrorCode());
    }
  }

  @GET
  @Path("/{id}/status")
  public WSResponse getReceiverStatus(@Context SessionId sessionid, @PathParam("id") String devId) {
    Receiver r = SIF.getReceiver(sessionid.get(), devId);

    if (r != null) {
      return new WSResponse("status", r.getStatus());
    }
    return new WSResponse(EC.FAIL);
  }


  /*********************************************************************************************
   * Post a new receiver
   */
  @POST
  public WSResponse addReceiver(@Context SessionId sessionid, @QueryParam("id") String devId
      , @QueryParam("ip") String ip) {
    try {
      // The device is named by the id and ip query parameters, and the object SIF returns is cast
      // to Receiver, so any other runtime type would raise ClassCastException here.
      Receiver r = (Receiver) SIF.moveInManaged(sessionid.get(), devId, ip);
      return new WSResponse("RX", r); 
    } catch (DataAccessException e) {
      return new WSResponse(e.getErrorCode());
    }
  }

  /***********************************************************************************************
   * Remove a managed receiver
   */
  @DELETE
  @Path("/{id}")
  public WSResponse removeReceiver(@Context SessionId sessionid, @PathParam("id") String devId) {
    try {
      // Responds with the receiver SIF returns, under the same "RX" key used by the
      // single-receiver fetch.
      Receiver r = SIF.removeReceiver(sessionid.get(), devId);
      return new WSResponse("RX", r); 
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e.getErrorCode());
    }
  }

  /**
   * Request: PUT rxs/:id/mode?mode=&managerIP=&managerPort=
   */
  @PUT
  @Path("/{id}/mode")
  public WSResponse setRXMode(@Context SessionId sessionid, @PathParam("id") String devId
      , @QueryParam("mode") String mode
      , @QueryParam("managerIP") String managerIP
      , @QueryParam("managerPort") @DefaultValue("9110") String managerPort) {
    // mode has no default. A missing or non-numeric mode or managerPort is invalid input. For
    // example, ?mode=1&managerIP=x gives mode 1 and port 9110.
    EC rc;
    try {
      // Both numbers are parsed before SIF is called, so a bad value ends the request with no
      // device change. A missing mode is caught the same way, because Integer.parseInt(null)
      // throws NumberFormatException.
      rc = SIF.setDeviceMode(sessionid.get(), devId, Integer.parseInt(mode), managerIP
          , Integer.parseInt(managerPort));
    } catch (NumberFormatException e) {
      return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
    }
    return new WSResponse(rc);
  }

  /**
   * Request: PUT rxs/:id/properties
   */
  @PUT
  @Path("/{id}/properties")
  public WSResponse setRXProperties(@Context SessionId sessionid, @PathParam("id") String devId
      , @Context UriInfo uriInfo) {
    // Every query parameter other than RID becomes a property, so PUT rxs/7/properties?a=1&b=2
    // sends a and b to SIF.
    MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
    queryParams.remove("RID");
    // With nothing left to set, success is returned without calling SIF at all.
    if (queryParams.size() == 0) {
      return new WSResponse(EC.SUCCESS);
    }

    Properties properties = new Properties(queryParams);

    EC rc = SIF.setRXProperties(sessionid.get(), devId, properties);
    return new WSResponse(rc);
  }

  /**
   * Request: GET rxs/:id/targets
   */
  @GET
  @Path("/{id}/targets")
  public WSResponse getAccessibleTargets(@Context SessionId sessionid, @PathParam("id") String devId) {
    Receiver rx = SIF.getReceiver(sessionid.get(), devId);
    if (rx == null) {
      return new WSResponse(EC.FAIL);
    }
    // The targets listed are those reachable from the receiver's own login session, read from the
    // receiver object, not from the caller's session; a receiver with no such session yields
    // SESSION_INVALID.
    String loginSessionId = rx.getSessionId();

    if (loginSessionId == null) {
      return new WSResponse(EC.SESSION_INVALID);
    }

    Target[] targetList = SIF.getAccessibleTargets(loginSessionId);
    return new WSResponse("targets", targetList);
  }

  /***********************************************************************************************
   * Connect to a SPECIFIC target.
   * The target id is passed as a query parameter.
   */
  @GET
  @Path("/{id}/connect")
  public WSResponse connectTarget(@Context SessionId sessionid, @PathParam("id") String devId,
  @QueryParam("targetid") String targetid, @QueryParam("mode") String connectionMode) {
    // Only a missing targetid is rejected here; a missing mode leaves connectionMode null, which
    // is passed to TargetPerm.name2mode unchanged.
    if (targetid == null) {
      return new WSResponse(EC.CONNECT_NO_TARGET);
    }  

    EC rc = SIF.connect(sessionid.get(), devId, targetid
      , TargetPerm.name2mode(connectionMode));
    return new WSResponse(rc);
  }

  /***************************************************************************************
   * Disconnect from the target.
   */
  @GET
  @Path("/{id}/disconnect")
  public WSResponse disconnectTarget(@Context SessionId sessionid, @PathParam("id") String devId) {

    // Disconnecting needs only the device id; no target is named in the request.
    EC rc = SIF.disconnect(sessionid.get(), devId);
    return new WSResponse(rc);
  }

  /**
   * Request: rxs/unmanaged
   */
  @GET
  @Path("/unmanaged")
  public WSResponse getUnmanagedReceivers(@Context SessionId sessionid) {

    // Returns the same kind of list as the "unmanagedRXs" part of the list request, but under the
    // key "RXs".
    POJO_ReceiverShort[] r = SIF.getUnmanagedReceivers(sessionid.get());
    return new WSResponse("RXs", r);
  }
}
