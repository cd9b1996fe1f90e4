/*
 * Exposes target devices over HTTP under /devices/targets by turning each request into a call on
 * SIF and wrapping the result, or an error code, in a WSResponse. Reads return either a full
 * FatTarget or a filtered list, and the list filter is packed into a bit mask. Adding and
 * modifying share addOrModifyTarget. It changes the target first, then applies bound-TX
 * properties, permissions and target-group ids. It then re-reads the full target and attaches any
 * step's non-success code to the response as an extra. Data access failures are caught and
 * returned as error-code responses.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.BoundTarget;
import com.obterel.KX.manager.devices.FatTarget;
import com.obterel.KX.manager.devices.POJO_Target;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.devices.WSInputTarget;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.serviceInterface.Properties;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

@Path(value = "/devices/targets")
public class WS_Target extends WS_BaseForJSON{
	
	@GET
	@Path(value="/{id}")	
	public WSResponse getTarget(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String devId)

	{
		try {
			// A null result with no exception, such as an unknown id, is reported as a plain FAIL.
			FatTarget t = SIF.getFatTarget(sessionid.get(), devId);
			if (t!=null)
				return	new WSResponse(t);
			else
				return new WSResponse(EC.FAIL);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}
	}
	
	@GET	
	public WSResponse getTargetList(@Context SessionId sessionid, 
			@QueryParam("boundOnly") @DefaultValue(value="false") boolean boundOnly,
			@QueryParam("unboundOnly") @DefaultValue(value="false") boolean unboundOnly,
			@QueryParam("accessibleOnly") @DefaultValue(value="false") boolean accessibleOnly)
	{
		if (boundOnly&&unboundOnly) // illegal combination
			return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
		
		try {
			// Bit 1 asks for bound targets, bit 2 for unbound targets and bit 4 limits the list to
			// accessible ones. With all flags false the mask is 1|2 = 3. With boundOnly=true and
			// accessibleOnly=true it is 1|4 = 5.
			int option = 0;
			if (!unboundOnly) //  not unbounded only: include bound targets
				option|=1;
			if (!boundOnly) //  not bounded only: include unbound targets
				option|=2;
			if (accessibleOnly) // accessible targets only
				option|=4;
			Target tlist[] = SIF.getTargets(sessionid.get(), option);
			return new WSResponse("targets",  tlist);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}			
	}
	
	/**
	 * Both POST and PUT go through here; newFlag picks add or modify. On modify, a missing target
	 * gives FAIL. If the body has no target object, nothing is added or changed. For a new target
	 * that leads to CREATE_TARGET_ERROR. For an existing one, the found target is kept, so
	 * permissions or group ids can be updated on their own. rc1 to rc3 stay null for any step that
	 * is skipped.
	 */
	private WSResponse addOrModifyTarget(String sessionId, String devId, WSInputTarget targetInfo, boolean newFlag)
	{
		try {			
			EC rc1=null, rc2=null, rc3=null;
			if (targetInfo==null)
				return new WSResponse(EC.INPUT_MISSING_OR_INVALID);

			Target target=null;
			// first try to find existing target
			if (!newFlag) {
				target = SIF.getTarget(sessionId, devId);				
			}

			if (newFlag||target!=null) // if new or found the existing target
			{
				
				// try to modify/add target
				if (targetInfo.target!=null){
					POJO_Target tmp =targetInfo.target;
					if (!newFlag) { // modify
						if (!devId.equals(tmp.getId()))
							return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
						// The id in the path must equal the id in the body, so a PUT cannot change
						// a different target from the one it names.
						target=SIF.modifyTarget(sessionId, tmp);
					}
					else // new 
						target=SIF.addTarget(sessionId, tmp);
				}
				
				if (target!=null) // target successfully added/modified
				{
			
					/***** set the bound TX properties if the modified target is a bound target 
					*    TODO: verify if bound TX index has changed
					***/
					if (newFlag)
						devId = target.getId(); // recover the Id if it is a new target 
					else {
 						// Bound-TX properties are applied only when modifying, and only for a
 						// non-empty properties string. They go to the bound transmitter's id, not
 						// to the target's id.
 						if (target instanceof BoundTarget){ // is a bounded target
							String ppts = targetInfo.boundTXProperties;
							if (ppts!=null&&!ppts.isEmpty()) {
								Properties properties = new Properties(ppts);									
								rc3 = SIF.setTXProperties(sessionId, ((BoundTarget)target).getBoundTX().getId(), properties);
							}									
						}
					}
					
					// add/modify permission if any
					if (targetInfo.perm!=null) {
						rc1=SIF.setTargetPermissions(sessionId, devId, targetInfo.perm);
					}
					// add/modify tgroup/tag mapping if any
					if (targetInfo.tgroupIds!=null) {
						rc2=SIF.setTargetGroupIds(sessionId, devId, targetInfo.tgroupIds);
					}
					
					// Re-reading returns the state after every step, including permissions and
					// group mapping, not just the object from add/modify.
					FatTarget ft=SIF.getFatTarget(sessionId, devId);
					WSResponse r=new WSResponse(ft);
					// SUCCESS is turned into null so that only real failures are attached. For
					// example, rc1=SUCCESS and rc2=FAIL attaches just FAIL.
					if (rc1==EC.SUCCESS) rc1=null;
					if (rc2==EC.SUCCESS) rc2=null;
					if (rc3==EC.SUCCESS) rc3=null;
					if (rc1==null&&rc2==null&&rc3==null)
						return r;
					else {
						r.addExtraECs(rc1, rc2, rc3);
						return r;
					}
				} else
					return new WSResponse(EC.CREATE_TARGET_ERROR);
			} else { // nothing to modify since target is not found
				return new WSResponse(EC.FAIL);
			}
		} catch (DataAccessException e) {
			return new WSResponse(e);
		}
	}
	
	@POST
	@Consumes("application/json")
	public WSResponse addTarget(
			@Context SessionId sessionid, 
			WSInputTarget newt
	)
	{		
		return addOrModifyTarget(sessionid.get(), null, newt, true);
	}
	
	@PUT
	@Path(value="/{id}")
	@Consumes("application/json")
	public WSResponse modifyTarget(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String devId, 
			WSInputTarget targetInfo
			)
	{	
		return addOrModifyTarget(sessionid.get(), devId, targetInfo, false);
	}
	
	@DELETE
	@Path(value="/{id}")
	public WSResponse removeTarget(@Context SessionId sessionid, 
			@PathParam(value = "id") String devId){
		try {
			// KEException is caught here, which is wider than the DataAccessException caught by
			// the other handlers.
			Target t = SIF.removeTarget(sessionid.get(), devId);
			return new WSResponse("Target", t);
		} catch (KEException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}
	}
	
	@PUT
	@Path(value="/{id}/permissions/{userid}")
	public WSResponse changeTargetPermissionToUser(
			@Context SessionId sessionid,
			@PathParam(value = "id") String id, 
			@PathParam(value = "userid") String userid
	)
	{
		return new WSResponse(EC.UNIMPLEMENTED);		
	}
	
	@GET
	@Path(value="/{id}/permissions")
	public WSResponse getTargetPermissions(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String targetId,
			@QueryParam(value = "uid") String uid
			)
	{
		if (uid==null) // if user ID is not specified, use the current user
			uid = Global.getSessionManager().getUserId(sessionid.get());
		
		TargetPerm perm=SIF.getUserToTargetPermissions(sessionid.get(), uid, targetId);
		// When no permission record is found, the response is SUCCESS with no "perm" field, rather
		// than an error.
		if (perm!=null)
			return new WSResponse("perm", perm.getPerm());
		else
			return new WSResponse(EC.SUCCESS);
	}
	
	@GET
	@Path(value="/{id}/activePerms")
	public WSResponse getTargetActivePermissions(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String targetid,
			@QueryParam(value = "uid") String uid

	)
	{
		if (uid==null) // if user ID is not specified, use the current user
			uid = Global.getSessionManager().getUserId(sessionid.get());
		
		TargetPerm perm=SIF.getUserToTargetActivePermissions(sessionid.get(), uid, targetid);
		if (perm!=null)
			return new WSResponse("perm", perm.getPerm());
		else
			return new WSResponse(EC.SUCCESS);		
	}
}
