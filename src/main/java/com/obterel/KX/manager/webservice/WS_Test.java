/*
 * Offers browser-callable diagnostics under /test. Two endpoints post made-up device events to the
 * event manager, and one broadcasts a text message from the calling session. getObject returns a
 * chosen internal manager collection by name, for admin sessions only. The managers it reads are
 * taken from Global into fields when the resource instance is built.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.devices.UnboundTarget;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.RXEvent;
import com.obterel.KX.manager.events.SystemEvent;
import com.obterel.KX.manager.events.TargetEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.security.KEAccessController;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.users.UserManager;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/****************************************************************************
 * Class for testing the server status from browser
 ****************************************************************************/
@Path(value="/test")
public class WS_Test extends WS_BaseForJSON{
	
	/**
	 * These references are taken once per resource instance and shared by every handler in it.
	 */
	private EventManager em=Global.getEventManager();
	private DeviceManager dm=Global.getDeviceManager();
	private UserManager um=Global.getUserManager();
	private KESessionManager sm=Global.getSessionManager();
	private KEAccessController ac=(KEAccessController)Global.getAccessController();
	private ConnectionManager cm =Global.getConnectionManager();
	
	@GET
	@Path(value="/1")
    public WSResponse test1(
    		@Context SessionId sessionid,
    		@Context HttpServletRequest req
    )
    {
		Transmitter tx1=dm.getTransmitter(sessionid.get(), "T0001");
		Transmitter tx2=dm.getTransmitter(sessionid.get(), "T0002");
		// The first three transmitter slots all get tx1 and the fourth gets tx2.
		Target t=new UnboundTarget("TGT0010", "TargetN", "This is a target1", "",  tx1, tx1, tx1, tx2);
		// The event is posted under the caller's session. The response code is FAIL whatever the
		// event does, so its effect shows only through event listeners.
		em.post(new TargetEvent(KEEvent.ET_TARGET_ADDED, t), sessionid.get());
		return new WSResponse(EC.FAIL);
    } 

	@GET
	@Path(value="/2")
    public WSResponse test2(
    		@Context SessionId sessionid,
    		@Context HttpServletRequest req
    )
    {
		Receiver rx=new Receiver("R0001", "User Station1", "This is a user station1", "" ,0, "192.168.1.3", 255, "B1:A1:A2:A3:A4:A5", "192.168.1.1", "192.168.1.1", "192.168.1.1"); 
		// A device-joined event for a receiver built in place is posted under the caller's
		// session.
		em.post(new RXEvent(KEEvent.ET_DEVICE_JOINED, rx), sessionid.get());
		return new WSResponse(EC.FAIL);
    } 
	
	@PUT
	@Path(value="/sysmessage")
    public WSResponse sysMessage(
    		@Context SessionId sessionid,
    		@QueryParam(value="msg") String msg
    )
    {
		String session=sessionid.get();
		// A null msg is printed as "null". For example, session "abc" and msg "hi" give "Session
		// abc says: hi.".
		String outputStr=String.format("Session %s says: %s.", session, msg);		
		// Unlike the two test events, this broadcast is posted without a session argument.
		Global.getEventManager().post(new SystemEvent(KEEvent.ET_MANAGER_MESSAGE_BROADCAST, outputStr));
		return new WSResponse(EC.SUCCESS);
    } 
	
	/**
	 * valueOf matches these constant names exactly, including case, so the path segment must be
	 * spelled the same way. For example, "targetGroups" works and "targetgroups" does not.
	 */
	public enum DataObject{
		transmitters, receivers, targets, 
		presets, targetGroups, 
		unmanagedDevices, users, ugroups, user2group,
		userPermData, ugroupPermData, userActivePermData,
		systemConfiguration, sessions, 
		connections, devConnections
	};
	
	@GET
	@Path(value="/object/{objName}")
	public WSResponse getObject(@Context SessionId sessionid, @PathParam(value="objName") String objName)
	{
		Object result=null;
		LoginSession session=SIF.getSession(sessionid.get(), "getObject");
		if (session==null||!session.isAdmin()) // the objects show whole session ids and credentials: administrators only
			return new WSResponse(EC.NOT_AUTHORIZED);
		DataObject dataObj = null;
		try{
			// An unknown name throws IllegalArgumentException. The catch below ignores it, so
			// result stays null and the request ends in FAIL.
			dataObj=DataObject.valueOf(objName);
			
			switch(dataObj)
			{
			case transmitters: result=dm.getTransmitters(); break;
			case receivers: result=dm.getReceivers(); break;
			case targets: result=dm.getOrigTargets(); break;
			case presets: result=dm.getPresets(); break;
			case targetGroups: result=dm.getTargetGroups(); break;
			case unmanagedDevices: result=dm.getOrigUnmanagedDevices(); break;
			
			case users: result=um.getCachedUsersInDB(); break;
			case ugroups: result=um.getCachedUGroupsInDB(); break;
			case user2group: result=um.getUser2GroupMap(); break;
			
			case userPermData: result=ac.getUserPermData(); break;
			case ugroupPermData: result=ac.getUgroupPermData(); break;
			case userActivePermData: result=ac.getUserActivePermData(); break;
			case systemConfiguration: result=Global.getSysConfiguration(); break;
			
			case sessions: result=sm.getAllSessions(); break;
			case connections: result=cm.getAllConnections(); break;
			case devConnections: result=Global.getDevEndpoints().getDevConnections(); break;
			}
			
		}
		catch(IllegalArgumentException e)
		{}
		// A known object whose getter returns null also ends here, in the same way as an unknown
		// name.
		if (result==null) // fail: no such data object
			return new WSResponse(EC.FAIL);
		else
			return new WSResponse(result);		
	}
	
}
