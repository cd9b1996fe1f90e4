/*
 * Answers a peer's heartbeat by echoing its sequence number alongside the manager's own clock, and
 * tells the connection that a heartbeat arrived. The reply carries the local time, not peerTime.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.messages.PacketMatcher;
import com.obterel.KX.manager.util.Utils;

public class CmdHeartBeat extends KEInCommand {

	public CmdHeartBeat() {
		// No response format goes to the base class; the static pm below builds the reply instead.
		super(FMT_HEARTBEAT, null);
		setValidationRequired(false);
	}

	public static final int INCOMMAND_ID = 0x218;

	public static final String FMT_HEARTBEAT = "I4<sequence>I8<peerTime>";
	public static final String FMT_HEARTBEAT_RESP = "R2<rc>I4<sequence>I8<localTime>";

	// 2000/01/01(UTC) in seconds
	public static final long year2000Seconds = 946684800L;

	// input
	public int sequence;
	public long peerTime;

	static PacketMatcher pm = initializeMatcher(FMT_HEARTBEAT_RESP);

	@Override
	public MessagePacket process(AppRequest request) {
		// local time in seconds since 2000/01/01, adjusted by the time zone offset
		long localTime = System.currentTimeMillis() / 1000;
		// For example, at 946684860 seconds of Unix time with a zero offset, the result is 60.
		localTime = localTime - year2000Seconds + Utils.getTimeZoneOffset();

		request.getConnection().notifyHeartBeat();

		return pm.put(request.getResponseCmd(), EC.SUCCESS.getValue(), sequence, localTime);
	}

}
