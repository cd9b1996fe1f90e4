/*
 * Answers a query for the active permission the logged-in user holds on a target. The session
 * comes from the request, and its user id and the hex form of targetId go to the global
 * AccessController. The reply is a success code plus the permission value. Without a session or
 * user id, the reply is SESSION_INVALID.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.security.AccessController;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.util.Utils;

public class CmdTXPermissions extends KEInCommand {
	public final static int INCOMMAND_ID = 0x030a;  // = 778
	
	public String sessionId;
	public byte[] txId;
	public byte[] targetId;

	/**
	 * Layout: session id, transmitter id and target id; process reads only targetId, and txId is
	 * never consulted.
	 */
	public static final String FMT_GET_AVAIL_TARGETS = "S32<sessionId>D8<txId>D8<targetId>";
	public static final String FMT_GET_AVAIL_TARGETS_RESP = "R2<rc>D1<activePerm>";
	
	public CmdTXPermissions() {
		super(FMT_GET_AVAIL_TARGETS, FMT_GET_AVAIL_TARGETS_RESP);
	}
	
	/**
	 * Use the same Object for different incoming message packet. So the
	 * processing routine should not modify any internal data of this object.  
	 * Otherwise, synchronization is required.
	 */
	@Override
	public MessagePacket process(AppRequest request) {
		LoginSession session = request.getSession();
		if (session != null) {
			String userid = session.getUserId();
			if ( userid != null){
				AccessController accessController = Global.getAccessController();
				// The raw target id bytes are converted to hex text, the form the access
				// controller is queried with.
				TargetPerm perm = accessController.getTargetActivePerm(userid, Utils.hexToString(targetId));
				return getOutputMatcher().put(request.getResponseCmd(), EC.SUCCESS.getValue(), perm.getPerm());
			}
		}
		// This error reply is built from the raw request packet with the code alone, not through
		// the output matcher, so it carries no permission byte.
		return new MessagePacket(request.getRawPacket(), EC.SESSION_INVALID.getValue());
	}
}
