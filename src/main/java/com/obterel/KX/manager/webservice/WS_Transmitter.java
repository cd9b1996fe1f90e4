/*
 * Manages transmitters over HTTP under /devices/txs by passing each request to SIF and wrapping
 * the result or error code in a WSResponse. It covers single reads, status, listing with optional
 * unmanaged devices, and moving an unmanaged device into the managed set. It also covers removal,
 * setting the device mode, video quality level and free-form properties. Numeric query values are
 * parsed here, and a bad mode or port is answered with INPUT_MISSING_OR_INVALID before SIF is
 * called.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.POJO_TransmitterShort;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.main.EC;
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

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

@Path(value = "/devices/txs")
public class WS_Transmitter extends WS_BaseForJSON {
	private static final Logger LOG = Log
			.getLogger(WS_Transmitter.class);

	@GET
	@Path(value="/{id}")	
	public WSResponse getTransmitter(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String devId)
	{
		// A null transmitter, such as an unknown id, is returned as FAIL, not as an error
		// response.
		Transmitter t = SIF.getTransmitter(sessionid.get(), devId);
		if (t!=null)
			return	new WSResponse("TX", t);
		else
			return new WSResponse(EC.FAIL);
	}
	
	@GET	
	public WSResponse getTransmitterList(@Context SessionId sessionid, 
			@QueryParam("activeOnly") @DefaultValue(value="false") boolean activeOnly,
			@QueryParam("includeUnmanaged") @DefaultValue(value="false") boolean includeUnmanaged
	)
	{
		try {
			POJO_TransmitterShort[] tlist;
			tlist = SIF.getTransmitters(sessionid.get(), activeOnly);
			// Both arrays go back in one response, under separate keys "TXs" and "unmanagedTXs".
			if (includeUnmanaged){ // also get unmanaged TXs
				POJO_TransmitterShort[] unmanaged = SIF.getUnmanagedTransmitters(sessionid.get());
				return new WSResponse("TXs",  tlist, "unmanagedTXs", unmanaged);
			}
			else // no unmanaged devices
				return new WSResponse("TXs",  tlist);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}			
	}
	
	@GET
	@Path(value="/{id}/status")
	public WSResponse getTransmitterStatus(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String devId)
	{
		Transmitter t = SIF.getTransmitter(sessionid.get(), devId);
		if (t!=null)
			return	new WSResponse("status", t.getStatus());
		else
			return new WSResponse(EC.FAIL);
	}
	
	@POST	
	public WSResponse addTransmitter(@Context SessionId sessionid, 
			@QueryParam("id") String devId, @QueryParam("ip") String ip)
	{
		try {
			// The device is chosen by id and ip from the unmanaged devices. The returned device is
			// cast to Transmitter for the "TX" field.
			Transmitter t = (Transmitter) SIF.moveInManaged(sessionid.get(), devId, ip);
			return new WSResponse("TX", t);
		} catch (DataAccessException e) {
			return new WSResponse(e.getErrorCode());
		}
	}
	
	@PUT
	@Path(value="/{id}")	
	public WSResponse updateTransmitter(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String devId)
	{
		return new WSResponse(EC.UNIMPLEMENTED);
	}	
	
	@DELETE
	@Path(value="/{id}")	
	public WSResponse removeTransmitter(@Context SessionId sessionid, 
			@PathParam(value = "id") String devId){
		try {
			Transmitter t = SIF.removeTransmitter(sessionid.get(), devId);
			return new WSResponse("TX", t);
			
		} catch (DataAccessException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}
	}
	
	@PUT	
	@Path(value="/{id}/mode")
	public WSResponse setTXMode(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String devId,
			@QueryParam(value = "mode") String mode, 
			@QueryParam(value = "managerIP") String managerIP,
			@QueryParam(value = "managerPort") @DefaultValue(value="9110") String managerPort	
	)
	{
		EC rc;
		try {
			// For example, mode=2 with no managerPort calls setDeviceMode with mode 2 and port
			// 9110, the default.
			rc = SIF.setDeviceMode(sessionid.get(), devId, Integer.parseInt(mode), managerIP, Integer.parseInt(managerPort));
		} catch (NumberFormatException e) { // a missing or non-numeric mode or managerPort
			return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
		}
		return new WSResponse(rc);		
	}
	
	@PUT	
	@Path(value="/{id}/vql")
	public WSResponse setVideoQualityLevel(@Context SessionId sessionid, @PathParam(value = "id") String devId,
			@QueryParam("vql") int vql) {
		LOG.debug("Video quality level is set to {}", vql);

		EC rc = SIF.setTxVql(sessionid.get(), devId, vql);
		return new WSResponse(rc);
	}
	
	@PUT	
	@Path(value="/{id}/properties")
	public WSResponse setTXProperties(
			@Context SessionId sessionid, 
			@PathParam(value = "id") String devId, @Context UriInfo uriInfo)
	{
		MultivaluedMap<String, String> queryParams  = uriInfo.getQueryParameters();
		// RID is taken out first so that it is not forwarded as a device property.
		queryParams.remove("RID");

		// With nothing left to set, SUCCESS is returned without calling SIF. For example, "?RID=7"
		// alone ends here, while "?RID=7&a=1" sends only a.
		if (queryParams.size() == 0) {
			return new WSResponse(EC.SUCCESS);
		}

		Properties properties = new Properties(queryParams);

		EC rc = SIF.setTXProperties(sessionid.get(), devId, properties);
		return new WSResponse(rc);		
	}
	
	@GET
	@Path(value = "/unmanaged")
	public WSResponse getUnmanagedTransmitters(@Context SessionId sessionid) {
		// The response reuses the "TXs" key, the same key the managed list uses.
		POJO_TransmitterShort[] t = SIF.getUnmanagedTransmitters(sessionid
				.get());
		return new WSResponse("TXs", t);
	}

	
}
