/*
 * Serves the /connections resource, where listing hands the caller's session id to SIF and returns
 * its StreamConnection array under the "connections" key.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.session.StreamConnection;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

@Path("/connections")
public class WS_Connection extends WS_BaseForJSON {

	@GET
	@Path("/{id}")
	public WSResponse getConnection(@Context SessionId sessionid, @PathParam("id") String devId) {
		return new WSResponse(EC.UNIMPLEMENTED);
	}

	@GET
	public WSResponse getConnections(@Context SessionId sessionid) {
		// The id string is passed unchanged, including the empty value that results when the
		// request carried neither a sessionid parameter nor a JSESSIONID cookie.
		StreamConnection[] clist = SIF.getConnections(sessionid.get());
		return new WSResponse("connections", clist);
	}

	@DELETE
	@Path("/{id}")
	public WSResponse killConnection(@Context SessionId sessionid, @PathParam("id") String toBeKilled) {
		return new WSResponse(EC.UNIMPLEMENTED);
	}

}
