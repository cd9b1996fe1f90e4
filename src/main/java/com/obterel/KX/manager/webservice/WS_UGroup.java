/*
 * Manages user groups over HTTP under /account/ugroups, mapping each request onto SIF and wrapping
 * the result or exception in a WSResponse. A single read returns the full FatUGroup, and the list
 * returns plain UGroup objects with an explicit SUCCESS code. Create and update share
 * addOrModifyUGroup. It first adds or modifies the group itself and then sets its permissions. The
 * permission result is attached as an extra code unless it is SUCCESS.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.users.FatUGroup;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.UserException;
import com.obterel.KX.manager.users.WSInputUGroup;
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

@Path(value = "/account/ugroups")
public class WS_UGroup extends WS_BaseForJSON{
	
	
	@GET
	@Path(value="/{ugroupid}")
	public WSResponse getUGroup( @Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid )
	{
		try {			
			FatUGroup g=SIF.getFatUGroup(sessionid.get(), ugroupid);
			return new WSResponse(g);
		} catch (KEException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}			
	}
	
	
	@GET
	public WSResponse getUGroups( @Context SessionId sessionid)
	{
		try {			
			UGroup ugroups[]=SIF.getUGroups(sessionid.get());
			// The list response carries SUCCESS together with the array under "UGroups".
			return new WSResponse(EC.SUCCESS, "UGroups",  ugroups);
		} catch (KEException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}			
	}
	
	/**
	 * Both the body and its ugroup object must be present. newFlag picks add or modify. A null
	 * group from either call is reported as FAIL.
	 */
	public WSResponse addOrModifyUGroup( String sessionId, String ugroupId,  
			WSInputUGroup ugroupInfo,
			boolean newFlag)	
	{
		try {
			EC rc2=null;
			if (ugroupInfo==null||ugroupInfo.ugroup==null)
				return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
			
			UGroup g;
			if (newFlag)
				g=SIF.addUGroup(sessionId, ugroupInfo.ugroup);
			else if (!ugroupId.equals(ugroupInfo.ugroup.getId())) // the body's group must be the group of the path
				return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
			else
				g=SIF.modifyUGroup(sessionId, ugroupInfo.ugroup);
		
			if (g!=null) {
				if (ugroupInfo.perm!=null) // permission object is given
					rc2=SIF.setUGroupPermissions(sessionId, g.getId(), ugroupInfo.perm);
				WSResponse r=new WSResponse(g);
				if (rc2!=EC.SUCCESS)  // permissions not set or set failed
					r.addExtraECs(rc2);				
				return r;
			}
			else // Failed to add/modify user group
				return new WSResponse(EC.FAIL);
		} catch (KEException e) {
			e.printStackTrace();
			// The whole exception goes into the response here, while the read handlers pass only
			// its error code.
			return new WSResponse(e);
		}	
	}
	
	@POST
	public WSResponse newUGroup( 
			@Context SessionId sessionid, 
			WSInputUGroup ugroupInfo)
	{		
		return addOrModifyUGroup(sessionid.get(), null, ugroupInfo, true);
	}
	
	@PUT
	@Path(value="/{ugroupid}")
	public WSResponse updateUGroup( @Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid, 
			WSInputUGroup ugroupInfo)
	{
		return addOrModifyUGroup(sessionid.get(), ugroupid, ugroupInfo, false);
	}
	
	@DELETE
	@Path(value="/{ugroupid}")
	public WSResponse deleteUGroup(@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid)
	{
		try {			
			// Only UserException is caught here, while the other handlers catch KEException.
			UGroup g=SIF.removeUGroup(sessionid.get(), ugroupid);
			return new WSResponse("ugroup", g);
		} catch (UserException e) {
			e.printStackTrace();
			return new WSResponse(e);
		}		
	}
	
	@GET
	@Path(value="/{ugroupid}/members")
	public WSResponse getUGroupMembers( 
			@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);
	}
	
	@POST
	@Path(value="/{ugroupid}/members")
	public WSResponse addUGroupMember( 
			@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid,
			@QueryParam(value = "userid") String userid
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);
	}	
	
	
	@DELETE
	@Path(value="/{ugroupid}/members/{userid}")
	public WSResponse removeUGroupMember( 
			@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid,
			@PathParam(value = "userid") String user
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);
	}
	
	@PUT
	@Path(value="/{ugroupid}/properties")
	public WSResponse changeUGroupProperties( 
			@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);
	}	
	
	
	@PUT
	@Path(value="/{ugroupid}/permissions/{targetid}")
	public WSResponse changeUGroupPermissionToTarget( 
			@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid,
			@PathParam(value = "targetid") String targetid
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);		
	}

	@GET
	@Path(value="/{ugroupid}/permissions")
	public WSResponse getUGroupPermissions( 
			@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid	
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);		
	}
	
	@GET
	@Path(value="/{ugroupid}/activePerms")
	public WSResponse getUGroupActivePermissions( 
			@Context SessionId sessionid, 
			@PathParam(value = "ugroupid") String ugroupid	
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);		
	}
	
}
