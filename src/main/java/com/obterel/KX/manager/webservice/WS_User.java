/*
 * Exposes user accounts as REST resources under /account/users. Each handler takes the caller's
 * session id, delegates to the shared service interface SIF, and wraps the result or error code in
 * a WSResponse map. Adding and modifying share one helper: it saves the user, and only if a user
 * comes back does it apply optional group and permission lists, reporting their non-success codes
 * as extra ECs. Property and preference updates read query parameters and copy only whitelisted
 * names. The permission endpoints answer with an unimplemented code.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.serviceInterface.Properties;
import com.obterel.KX.manager.users.FatUser;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserException;
import com.obterel.KX.manager.users.UserPreferences;
import com.obterel.KX.manager.users.WSInputUser;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

@Path("/account/users")
public class WS_User extends WS_BaseForJSON  
{
	@GET
    @Path("/{userid}")	    
	public WSResponse getUser(@Context SessionId sessionid, 
							  @PathParam("userid") String userid,
							  @QueryParam("options") String options) 
	{
		try
		{    
		    // fetch all parts of the user
		    int flag = FatUser.ALL;
		    
		    // FatUser.ALL asks for every part of the user; the single-argument WSResponse
		    // constructor places the FatUser directly under resp with a SUCCESS code.
		    FatUser fu = SIF.getFatUser(sessionid.get(), userid, flag);

			return new WSResponse(fu);				
		}
        catch (KEException e)
        {
            e.printStackTrace();
            // Only the error code is kept, so the body carries ec and em but no resp.
            return new WSResponse(e.getErrorCode());
        }
	}
	
	@GET
	public WSResponse getUsers(@Context SessionId sessionid) 
	{
		try
		{
			User[] users = SIF.getUsers(sessionid.get());
	
			// Because a tag is given, the array appears as resp.Users rather than as resp itself.
			return new WSResponse(EC.SUCCESS, "Users", users);
		}
        catch (KEException e)
        {
            e.printStackTrace();
            return new WSResponse(e.getErrorCode());
        }
	}
	
	/**
	 * newFlag chooses add or modify; userid is read only on the modify path, which is why addUser
	 * can pass null.
	 */
	private WSResponse addOrModifyUser(String sessionId, String userid,
			                           WSInputUser userInfo, 
                                       boolean newFlag) 
	{
    	try
    	{
    		EC ecUgroups = null;
    		EC ecPerms   = null;
    		
    		// A missing body, or a body without a user, is rejected before any service call is
    		// made.
    		if ((userInfo == null || userInfo.user == null))
    		{
    			return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
    		}
    		else
    		{
    			User u;
    			
    			if (newFlag)
    			{
    				u = SIF.addUser(sessionId, userInfo.user);
    			}
    			else
    			{
    				// The body's user must be the user of the path.
    				if (!userid.equals(userInfo.user.getId()))
    				{
    					return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
    				}
    				// Reached only when the path id and the body's id match exactly by
    				// String.equals.
    				u = SIF.modifyUser(sessionId, userInfo.user);
    			}
    			
    			if (u != null)
    			{
    				// A null list skips its call and leaves its EC null, so nothing is reported
    				// for it.
    				if (userInfo.ugroupIds != null)
    				{
    					ecUgroups = SIF.setUserGroups(sessionId, u.getId(), userInfo.ugroupIds);
    				}
    				
    				if (userInfo.perm != null)
    				{
    					ecPerms = SIF.setUserPermissions(sessionId, u.getId(), userInfo.perm);
    				}
    				
    				WSResponse r = new WSResponse(u);
    				// SUCCESS codes are cleared so that only failures reach addExtraECs. For
    				// example, groups SUCCESS and permissions failing gives an extraEC array with
    				// one entry, while the top-level ec stays SUCCESS because the user itself was
    				// saved.
    				if (ecUgroups == EC.SUCCESS) ecUgroups = null;
    				if (ecPerms == EC.SUCCESS) ecPerms = null;
    				
    				if (ecUgroups != null || ecPerms != null)
    				{
    					r.addExtraECs(ecUgroups, ecPerms);
    				}
    				
    				return r;
    			}
    			else // why u is null ?
    			{
    				// A null user from the service maps to the generic FAIL code, and groups and
    				// permissions are not attempted.
    				return new WSResponse(EC.FAIL);
    			}
    		}
    	}
        catch (KEException e)
        {
            e.printStackTrace();
            // Uses the KEException constructor, which also keeps only the exception's error code.
            return new WSResponse(e);
        }
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public WSResponse addUser(@Context SessionId sessionid, 
							  WSInputUser userInfo)
	{
		// No user id is passed because a new user's id comes from the body, not the path.
		return addOrModifyUser(sessionid.get(), null, userInfo, true);
	}
	
	@PUT
    @Path("/{userid}")
	@Consumes(MediaType.APPLICATION_JSON)
	public WSResponse modifyUser(@Context SessionId sessionid, 
							     @PathParam("userid") String userid,
							     WSInputUser userInfo)
	{
		return addOrModifyUser(sessionid.get(), userid, userInfo, false);
	}
	
	@DELETE
    @Path("/{userid}")
	public WSResponse deleteUser(@Context SessionId sessionid,
			                     @PathParam("userid") String userid) 
	{
		try
		{    
			User u = SIF.removeUser(sessionid.get(), userid);

			// The removed user is nested as resp.user; if removeUser returns null, resp is left
			// out, because the constructor skips null responses.
			return new WSResponse("user", u);				
		}
        catch (UserException e)
        {
            e.printStackTrace();
            return new WSResponse(e);
        }
	}
	
	@PUT
    @Path("/{userid}/password")
	@Consumes(MediaType.APPLICATION_JSON)
	public WSResponse changeUserPassword(@Context SessionId sessionid,
										 @PathParam("userid") String userid,
			                             Map<String, String> chgPass)
	{
        // Both the oldPassword and newPassword keys must be present. A missing body or either
        // missing key returns INPUT_MISSING_OR_INVALID without calling the service.
        if (chgPass != null)
        {
            final String oldPassword = chgPass.get("oldPassword");
            final String newPassword = chgPass.get("newPassword");
    
            if (oldPassword != null && newPassword != null)
            {
                try
                {
                    SIF.changeUserPassword(sessionid.get(), userid, 
                                           oldPassword,  newPassword);
                    
                    return new WSResponse(EC.SUCCESS);
                }
                catch (KEException e)
                {
                    e.printStackTrace();
                    return new WSResponse(e.getErrorCode());
                }
            }
            else
            {
                return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
            }
        }
        else
        {
            return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
        }
	}
	
    @PUT
    @Path("/{userid}/properties")
    @Consumes(MediaType.APPLICATION_JSON)
    public WSResponse changeUserProperties(@Context SessionId sessionid,
                                           @PathParam("userid") String userid,
                                           @Context UriInfo uriInfo)
    {
        // Values come from the query string, not the request body. Only names in
        // User.allowedProperties are copied, and getFirst takes the first value when a key
        // repeats, so any other parameter is ignored.
        final MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        Properties properties = new Properties();
        
        //account property
        for (String key : User.allowedProperties)
        {
            String value = queryParams.getFirst(key);
            if (value != null) properties.put(key, value);
        }

        // There is no exception handling here; the EC returned by the service is passed straight
        // to the response.
        EC rc = SIF.setUserProperties(sessionid.get(), userid, properties);
        
        return new WSResponse(rc);
    }

	@PUT
	@Path("/{userid}/permissions/{targetid}")
	public WSResponse changeUserPermissionToTarget(@Context SessionId sessionid,
												   @PathParam("userid") String userid,
												   @PathParam("targetid") String targetid)
	{		
		// These permission endpoints ignore their parameters and always answer UNIMPLEMENTED,
		// which the EC constructor pairs with its message under em.
		return new WSResponse(EC.UNIMPLEMENTED);
	}
	
	@GET
	@Path("/{userid}/permissions")
	public WSResponse getUserPermissions(@Context SessionId sessionid,
									  @PathParam("userid") String userid)
	{
		return new WSResponse(EC.UNIMPLEMENTED);
	}
	
	@GET
	@Path("/{userid}/activePerms")
	public WSResponse getUserActivePermissions(@Context SessionId sessionid,
									  		   @PathParam("userid") String userid)
	{
		return new WSResponse(EC.UNIMPLEMENTED);
	}
	
    /////////////////////////////////////
    // user preferences related services
    /////////////////////////////////////
	
    @GET
    @Path("/{userid}/preferences")
	public WSResponse getUserPref(@Context SessionId sessionid,
								  @PathParam("userid") String userid)
	{
		try
		{    
	        UserPreferences up = SIF.getUserPreferences(sessionid.get(), userid);

			// The preferences are nested as resp.preferences; the same shape is returned after a
			// reset to defaults.
			return new WSResponse("preferences", up);				
		}
        catch (DataAccessException e)
        {
            e.printStackTrace();
            return new WSResponse(e.getErrorCode());
        }
	}

    @PUT
    @Path("/{userid}/preferences/setDefault")
	public WSResponse setDefaultUserPreferences(@Context SessionId sessionid,
				 								@PathParam("userid") String userid)
	{
		try
		{    
	        UserPreferences up = SIF.setDefaultUserPreferences(sessionid.get(), userid);

			return new WSResponse("preferences", up);				
		}
	    catch (DataAccessException e)
	    {
	        e.printStackTrace();
	        return new WSResponse(e.getErrorCode());
	    }
	}

    @PUT
    @Path("/{userid}/preferences")
	public WSResponse changeUserPreferences(@Context SessionId sessionid,
				 							@PathParam("userid") String userid,
				 							@Context UriInfo uriInfo)
	{
		try
		{    
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
			queryParams.remove("RID");
			Properties properties = new Properties();
			
			// Only names in prefPropertyNames are copied, using the first value of each.
			for (String key : UserPreferences.prefPropertyNames)
			{
				String value = queryParams.getFirst(key);
				if (value != null) properties.put(key, value);
			}

	        // The return value is not checked, so SUCCESS is reported unless a DataAccessException
	        // is thrown.
	        SIF.setUserPreferences(sessionid.get(), userid, properties);
			
        	return new WSResponse(EC.SUCCESS);
		}
		catch (DataAccessException e)
		{
		    e.printStackTrace();
		    return new WSResponse(e.getErrorCode());
		}
	}
}
