/*
 * Maps /devices requests onto SIF calls, each keyed by the session id from the injected SessionId.
 * A scan answers SUCCESS once SIF.scanDevices returns. The managed and unmanaged listings share an
 * RXOnly/TXOnly pair of flags that selects receivers, transmitters or both, and they refuse the
 * case where both flags are set. Reboot and mode changes return SIF's status code as the response.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.POJO_TransmitterShort;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

@Path("/devices")
public class WS_Device extends WS_BaseForJSON {

	@GET
	public WSResponse getDevices(@Context SessionId sessionid) {
		return new WSResponse(EC.UNIMPLEMENTED);
	}

	@GET
	@Path("/scan")
	public WSResponse scanDevices(@Context SessionId sessionid, @QueryParam("searchLocal") @DefaultValue(value = "true") boolean bSearchLocal,
			@QueryParam("subnet") @DefaultValue(value = "") String strSubnet,
			@QueryParam("searchIP") @DefaultValue(value = "") String strSearchIP) {
		// searchLocal defaults to true and subnet and searchIP default to empty strings, so a bare
		// /devices/scan request still reaches SIF with all three values set.
		SIF.scanDevices(sessionid.get(), bSearchLocal, strSubnet, strSearchIP);
		return new WSResponse(EC.SUCCESS);
	}

	@GET
	@Path("/unmanaged")
	public WSResponse getUnmanagedDevices(@Context SessionId sessionid, @QueryParam("RXOnly") @DefaultValue(value = "false") boolean rxonly,
			@QueryParam("TXOnly") @DefaultValue(value = "false") boolean txonly) {
		// With RX only and TX only both set there would be nothing to list, so the request is
		// refused before any SIF call.
		if (rxonly && txonly) {
			return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
		}
		// Each array stays null when its kind is excluded; for example, RXOnly=true skips the
		// transmitter lookup, and null is passed for TXs.
		POJO_ReceiverShort[] r = null;
		POJO_TransmitterShort[] t = null;
		if (!txonly) {
			r = SIF.getUnmanagedReceivers(sessionid.get());
		}
		if (!rxonly) {
			t = SIF.getUnmanagedTransmitters(sessionid.get());
		}
		return new WSResponse("RXs", r, "TXs", t);

	}

	@GET
	@Path("/managed")
	public WSResponse getManagedDevices(@Context SessionId sessionid, @QueryParam("RXOnly") @DefaultValue(value = "false") boolean rxonly,
			@QueryParam("TXOnly") @DefaultValue(value = "false") boolean txonly, @QueryParam("activeOnly") @DefaultValue(value = "false") boolean activeOnly) {
		if (rxonly && txonly) {
			return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
		}
		POJO_ReceiverShort[] r = null;
		POJO_TransmitterShort[] t = null;
		if (!txonly) {
			try {
				r = SIF.getReceivers(sessionid.get(), activeOnly);
			} catch (DataAccessException e) {
				e.printStackTrace();
				r = null;
			}
		}
		if (!rxonly) {
			try {
				t = SIF.getTransmitters(sessionid.get(), activeOnly);
			} catch (DataAccessException e) {
				e.printStackTrace();
				t = null;
			}
		}
		return new WSResponse("RXs", r, "TXs", t);
	}

	@GET
	@Path("/{id}/reboot")
	public WSResponse rebootDevice(@Context SessionId sessionid, @PathParam("id") String devId, @QueryParam("delay") @DefaultValue(value = "0") int delay,
			@QueryParam("restore") @DefaultValue(value = "false") boolean restoreDefault) {
		// delay defaults to 0 and restore defaults to false; the code SIF returns is passed back
		// as the response code unchanged.
		EC rc = SIF.rebootDevice(sessionid.get(), devId, delay, restoreDefault);
		return new WSResponse(rc);
	}

	@PUT
	@Path("/{id}/key")
	public WSResponse updateDeviceKey(@Context SessionId sessionid, @PathParam("id") String devId) {
		return new WSResponse(EC.UNIMPLEMENTED);
	}

	@PUT
	@Path("/{id}/upgrade")
	public WSResponse upgradeDevice(@Context SessionId sessionid, @PathParam("id") String devId) {
		return new WSResponse(EC.UNIMPLEMENTED);
	}

	@PUT
	@Path("/{id}/mode")
	public WSResponse setRXMode(@Context SessionId sessionid, @PathParam("id") String devId, @QueryParam("mode") String mode, @QueryParam("managerIP") String managerIP,
			@QueryParam("managerPort") @DefaultValue("9110") String managerPort) {
		EC rc;
		try {
			// managerIP has no default and may reach SIF as null. For example, mode=2 with no
			// managerPort calls SIF with mode 2 and port 9110.
			rc = SIF.setDeviceMode(sessionid.get(), devId, Integer.parseInt(mode), managerIP, Integer.parseInt(managerPort));
		} catch (NumberFormatException e) { // a missing or non-numeric mode or managerPort
			return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
		}

		return new WSResponse(rc);
	}
}
