/*
 * Asks a peer for all its properties with the "G_all" query and wraps the returned text in a
 * Properties object. A blocking form and a callback form are offered, and both build the same
 * packet. The request and response matchers are static and shared by every instance.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;
import com.obterel.KX.manager.messages.PacketParam;
import com.obterel.KX.manager.serviceInterface.Properties;

import java.io.IOException;

public class CmdGetProperties extends KEOutCommand {

	public interface Callback {
		void onProperties(Properties ppts);
	}

	public static final int CMD_READ_PROPERTIES_TX = 0x202;
	/**
	 * Both ids are 0x202, so isTX does not change the packet that is sent.
	 */
	public static final int CMD_READ_PROPERTIES_RX = 0x202;

	private static final String FMT_GET_PROPERTIES = "S0";
	private static final String FMT_GET_PROPERTIES_RESP = "R2<rc>S0<properties>";
	private static final PacketMatcher _inMatcher = initializeMatcher(FMT_GET_PROPERTIES_RESP, GetPropResponse.class);
	private static final PacketMatcher _outMatcher = initializeMatcher(FMT_GET_PROPERTIES);

	public CmdGetProperties(KEConnectable peer) {
		super(_inMatcher, _outMatcher, peer);
	}

	public Properties request(boolean isTX) {
		MessagePacket pkt = build(isTX ? CMD_READ_PROPERTIES_TX : CMD_READ_PROPERTIES_RX, "G_all");

		// A null response yields null rather than an empty Properties.
		GetPropResponse resp = (GetPropResponse)request(pkt);
		if (resp == null)
			return null;

		return new Properties(resp.properties, false);
	}

	/**
	 * Send errors reach the caller as an IOException.
	 */
	public void asyncRequest(boolean isTX, Callback resultHandler) throws IOException {
		MessagePacket pkt = build(isTX ? CMD_READ_PROPERTIES_TX : CMD_READ_PROPERTIES_RX, "G_all");

		asyncRequest(pkt, new KEOutCommand.CommandCallback() {
			@Override
			public int onResponseParsed(PacketParam resp) {
				Properties ppts = null;

				if (resp != null) {
					String strPpts = ((GetPropResponse)resp).properties;

					if (strPpts != null)
						ppts = new Properties(strPpts, false);
				}

				// The handler is always called, with null when the parsed response or its
				// properties text is null, so callers must accept a null argument.
				resultHandler.onProperties(ppts);

				return 0;
			}
		});
	}
}
