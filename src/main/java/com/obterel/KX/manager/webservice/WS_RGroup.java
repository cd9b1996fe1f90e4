/*
 * Maps receiver group requests under /devices/rgroups to SIF calls: list, fetch, create, update
 * and delete groups, and list, add and remove their receiver members. Every handler passes the
 * caller's session id first and returns the result under a fixed key such as "rgroup", "rgroups"
 * or "rgmembers". On a DataAccessException it prints the stack trace and returns a response built
 * from the exception. Adding or removing a member returns the group object SIF gives back, not the
 * member list.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.RGroup;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * Receiver Group related web services
 */
@Path("/devices/rgroups")
public class WS_RGroup extends WS_BaseForJSON {

  /**
   * Request: GET rgroups/:id?options=
   */
  @GET
  @Path("/{id}")
  public WSResponse getRGroup(@Context SessionId sessionid, @PathParam("id") String gid
      , @QueryParam("options") String options) {
    try {
      // Whatever SIF returns, including null, is placed under "rgroup"; only a DataAccessException
      // produces an error response here and in the handlers below.
      RGroup rg = SIF.getRGroup(sessionid.get(), gid);
      return new WSResponse("rgroup", rg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }

  }

  /**
   * Request: GET rgroups
   */
  @GET
  public WSResponse getRGroups(@Context SessionId sessionid) {
    try {
      RGroup[] rglist = SIF.getRGList(sessionid.get());
      return new WSResponse("rgroups", rglist);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: POST rgroups
   */
  @POST
  public WSResponse newRGroup(@Context SessionId sessionid, RGroup input) {
    try {
      // The request body is passed on as is, with no null check in this handler, so handling of a
      // missing body is left to SIF.
      RGroup rg = SIF.addRGroup(sessionid.get(), input);
      return new WSResponse("rgroup", rg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }

  }

  /**
   * Request: PUT rgroups/:id
   */
  @PUT
  @Path("/{id}")
  public WSResponse updateRGroup(@Context SessionId sessionid, @PathParam("id") String id, 
      RGroup input){
    try {
      // No check here ties the body to the path id; both are handed to SIF separately.
      RGroup rg = SIF.modifyRGroup(sessionid.get(), id, input);
      return new WSResponse("rgroup", rg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: DELETE rgroups/:id
   */
  @DELETE
  @Path("/{id}")
  public WSResponse deleteRGroup(@Context SessionId sessionid, @PathParam("id") String rgid){
    try {
      // The response carries the group SIF reports as removed, under the same "rgroup" key as a
      // fetch.
      RGroup rg = SIF.removeRGroup(sessionid.get(), rgid);
      return new WSResponse("rgroup", rg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: GET rgroups/:id/members
   */
  @GET
  @Path("/{rgid}/members")
  public WSResponse getRGroupMembers(@Context SessionId sessionid, @PathParam("rgid") String rgid){
    try {
      // Members come back as POJO_ReceiverShort summaries rather than full receiver objects.
      POJO_ReceiverShort[] result = SIF.getRGroupMembers(sessionid.get(), rgid);
      return new WSResponse("rgmembers", result);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: POST rgroups/:id/members
   */
  @POST 
  @Path("/{id}/members")
  public WSResponse addRGroupMember(@Context SessionId sessionid, @PathParam("id") String rgid
      , @QueryParam("receiverid") String rxid){
    try {
      // The receiver to add comes from the receiverid query parameter, not the path or body; if
      // that parameter is absent, rxid is null and is still passed to SIF.
      RGroup rg = SIF.addRGroupMember(sessionid.get(), rgid, rxid);
      return new WSResponse("rgroup", rg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: DELETE rgroups/:id/members/:rxid
   */
  @DELETE
  @Path("/{id}/members/{rxid}") 
  public WSResponse removeRGroupMember(@Context SessionId sessionid
      , @PathParam("id") String rgid, @PathParam("rxid") String rxid){
    try {
      // Here the receiver id is a path segment, so DELETE rgroups/g1/members/r7 passes g1 as the
      // group and r7 as the receiver.
      RGroup rg = SIF.removeRGroupMember(sessionid.get(), rgid, rxid);
      return new WSResponse("rgroup", rg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }
}
