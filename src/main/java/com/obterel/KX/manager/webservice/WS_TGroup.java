/*
 * Handles target group requests under /devices/tgroups: listing and fetching groups, creating,
 * updating and deleting them, and managing their target members. Create and update share one
 * helper that takes a FatTGroup body holding a TGroup and optional permissions. The helper writes
 * the group, then the permissions, then re-reads the full group so the response reflects what SIF
 * now holds. Other handlers make a single SIF call with the caller's session id, wrap the result,
 * and turn a DataAccessException into an error response.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.FatTGroup;
import com.obterel.KX.manager.devices.TGroup;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * Target Group related web services
 */
@Path("/devices/tgroups")
public class WS_TGroup extends WS_BaseForJSON {

  /**
   * Request: tgroups/:id?options=
   */
  @GET
  @Path("/{id}")
  public WSResponse getTGroup(@Context SessionId sessionid, @PathParam("id") String gid
      , @QueryParam("options") String options) {
    try {
      // The response is built from the FatTGroup alone with no key name, unlike the keyed
      // responses of the other handlers.
      FatTGroup tg = SIF.getFatTGroup(sessionid.get(), gid);
      return new WSResponse(tg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: GET tgroups
   */
  @GET
  public WSResponse getTGroups(@Context SessionId sessionid) {
    try {
      TGroup[] tglist = SIF.getTGList(sessionid.get());
      return new WSResponse("tgroups", tglist);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Shared handler for POST tgroups and PUT tgroups/:id
   */
  private WSResponse addOrModifyTGroup(String sessionId, String tgid, FatTGroup tgroupInfo, boolean newFlag) {

    try {
      // rc1 stays null unless permissions are set and is cleared again on success, so only a
      // failed permission update is attached to the response.
      EC rc1 = null;

      if (tgroupInfo == null) {
        return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
      }

      TGroup tgroup = null;
      /* if it's a modify operation */
      if (newFlag == false) {
        // For a modify the group must already exist; a null lookup falls through to EC.FAIL below
        // without writing anything.
        tgroup = SIF.getTGroup(sessionId, tgid);
      }

      if ((newFlag == true) || (tgroup != null)) {
        // A body with no tgroup skips the group write. On modify the existing group found above is
        // kept, so only permissions change. On add, tgroup stays null and the result is
        // CREATE_TGROUP_ERROR.
        if (tgroupInfo.tgroup != null) {
          TGroup tmp = tgroupInfo.tgroup;
          if (newFlag == false) {
            // The body's group id must match the path id, so PUT tgroups/5 with a body id of 6 is
            // rejected; a body with no id is rejected as well.
            if (! tgid.equals(tmp.getId())) {
              return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
            }
            tgroup = SIF.modifyTGroup(sessionId, tmp);
          } else {
          /* add */
            tgroup = SIF.addTGroup(sessionId, tmp);
          }
        }

        if (tgroup != null)  {
          if (newFlag) {
            // A new group's id is known only once SIF has created it, so it is taken from the
            // result before permissions are set against it.
            tgid = tgroup.getId();
          }

          if (tgroupInfo.perm != null) {
            rc1 = SIF.setTGroupPermissions(sessionId, tgid, tgroupInfo.perm);
          }

          // Re-reading after both writes makes the response show the stored group and permissions
          // rather than the request body.
          FatTGroup ft = SIF.getFatTGroup(sessionId, tgid);
          WSResponse r = new WSResponse(ft);

          // Only report error codes, not success
          if (rc1 == EC.SUCCESS) rc1 = null;
          if (rc1 != null) r.addExtraECs(rc1);
          return r;

        } else {
          // Reached when the add or modify call returns null.
          return new WSResponse(EC.CREATE_TGROUP_ERROR);
        }

      } else {
        return new WSResponse(EC.FAIL);
      }

    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e.getErrorCode());
    }
  }

  @POST
  @Consumes("application/json")
  public WSResponse addTGroup(@Context SessionId sessionid, FatTGroup input) {
    // tgid is null for an add; the helper replaces it with the id of the created group.
    return addOrModifyTGroup(sessionid.get(), null, input, true);
  }

  /**
   * Request: PUT tgroups/:id
   */
  @PUT
  @Path("/{id}")
  @Consumes("application/json")
  public WSResponse modifyTGroup(@Context SessionId sessionid, @PathParam("id") String tgid
      , FatTGroup input) {
    return addOrModifyTGroup(sessionid.get(), tgid, input, false);
  }

  /**
   * Request: DELETE tgroups/:id
   */
  @DELETE
  @Path("/{id}")
  public WSResponse deleteTGroup(@Context SessionId sessionid, @PathParam("id") String tgid){
    try {
      // The response carries the group SIF reports as removed, under "tgroup".
      TGroup tg = SIF.removeTGroup(sessionid.get(), tgid);
      return new WSResponse("tgroup", tg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }


  /*********************************************************************************************
   * Request: GET tgroups/:id/members
   */
  @GET
  @Path("/{id}/members")
  public WSResponse getTGroupMembers(@Context SessionId sessionid, @PathParam("id") String tgid){
    try {
      // Members are returned as full Target objects, unlike receiver group members, which are
      // short summaries.
      Target[] result = SIF.getTGroupMembers(sessionid.get(), tgid);
      return new WSResponse("tgmembers", result);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: POST tgroups/:id/members
   */
  @POST 
  @Path("/{id}/members")
  public WSResponse addTGroupMember(@Context SessionId sessionid, @PathParam("id") String tgid
      , @QueryParam("targetid") String targetid){
    try {
      // The target to add comes from the targetid query parameter; the group comes from the path.
      TGroup tg = SIF.addTGroupMember(sessionid.get(), tgid, targetid);
      return new WSResponse("tgroup", tg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }

  /**
   * Request: DELETE tgroups/:id/members/:targetid
   */
  @DELETE
  @Path("/{id}/members/{targetid}") 
  public WSResponse removeTGroupMember(@Context SessionId sessionid
      , @PathParam("id") String tgid, @PathParam("targetid") String targetid){
    try {
      // Both ids come from the path, so DELETE tgroups/g1/members/t4 removes target t4 from group
      // g1.
      TGroup tg = SIF.removeTGroupMember(sessionid.get(), tgid, targetid);
      return new WSResponse("tgroup", tg);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e);
    }
  }
}
