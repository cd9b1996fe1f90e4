package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.session.LoginSession;

/**
 * Simple request-response type of command
 *
 */
public class CmdLogout extends KEInCommand {
	public final static int INCOMMAND_ID = 0x0302;  // = 770
	
	public String sessionId;
	
	public static final String FMT_LOGOUT = "S32<sessionId>";
	
	public CmdLogout() {
		super(FMT_LOGOUT);
		this.setValidationRequired(false);
	}
	
	/**
	 * Use the same Object for different incoming message packet. So the
	 * processing routine should not modify any internal data of this object.  
	 * Otherwise, synchronization is required.
	 */
	@Override
	public MessagePacket process(AppRequest request) {
		EC ret = EC.SUCCESS;

		System.out.println("Logout session:" + sessionId);
		
		LoginSession session = (LoginSession) Global.getSessionManager().getSession(sessionId);
		if (session != null) {
			Device dev = request.getConnectedDevice();
			if (dev != null)
				Global.getDeviceManager().unassociateSession(dev, session);

			SIF.logout(sessionId);
		} else {
			ret = EC.SESSION_INVALID;
		}

		Device dev = request.getConnectedDevice();
		
		// No response while the device is in upgrade phase 1
		if ( dev != null && dev.getUpgradeStatus() != null  &&
				dev.getUpgradeStatus().phase == Device.UPGRADE_TRANSFERING){
			return null;
		}
		return simpleRespond(request, ret);
	}
}
