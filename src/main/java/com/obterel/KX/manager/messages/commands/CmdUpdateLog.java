/*
 * Records a log entry sent by a device through the global EventManager. The session id, when
 * present, is resolved to a user id, and the device id bytes are turned into hex text. The request
 * is always answered with SUCCESS.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.util.Utils;

public class CmdUpdateLog extends KEInCommand {
	public final static int INCOMMAND_ID = 0x010c;  // = 268
	
	public int logType;
	public int severity;
	public byte[] devIdBytes;
	public String sessionId;
	public String logData;
	
	public static final String FMT_UPDATE_LOG = "I2<logType>I2<severity>D8<devIdBytes>S32<sessionId>S0<logData>";
	
	public CmdUpdateLog() {
		super(FMT_UPDATE_LOG);
		// No session validation is requested here, so an entry can be logged with an unknown or
		// missing session.
		this.setValidationRequired(false);
	}
	
	@Override
	public MessagePacket process(AppRequest request) {
		EventManager eventManager = Global.getEventManager();
		String userId = null;
		// A null session id leaves userId null, and the entry is then logged without a user.
		if ( this.sessionId != null)
			userId = Global.getSessionManager().getUserId(sessionId);
		String devId = Utils.hexToString(devIdBytes);
		eventManager.log(logType, userId, devId, severity, logData);
		// The reply is SUCCESS regardless of what the event manager does with the entry.
		return this.simpleRespond(request, EC.SUCCESS);
	}
}
