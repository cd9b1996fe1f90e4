/*
 * Pushes a property set to a transmitter or receiver. build filters the properties through the
 * device type's allowed list and turns them into a single string field. request sends that packet
 * through simpleRequest and returns its code.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.AllowedProperties;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEBaseCommand;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;
import com.obterel.KX.manager.serviceInterface.Properties;

public class CmdSetProperties extends KEOutCommand {
	/**
	 * Both constants equal CMD_SET_PROPERTIES, so isTX only changes which allowed-property filter
	 * is applied, not the command id.
	 */
	public static final int CMD_SET_PROPERTIES_TX = CMD_SET_PROPERTIES;
	public static final int CMD_SET_PROPERTIES_RX = CMD_SET_PROPERTIES;
	
	private final static String FMT_SET_PROPERTIES = "S0";
	
	static PacketMatcher pm = KEBaseCommand.initializeMatcher(FMT_SET_PROPERTIES);

	public CmdSetProperties(KEConnectable peer) {
		super(null, null, peer);
	}

	public MessagePacket build(boolean isTX, Properties ppts) {
		AllowedProperties allowed = isTX?Transmitter.allowedProperties:Receiver.allowedProperties;
		// Properties not in the chosen allowed list are dropped by toString(allowed) before
		// sending.
		String strProperties = ppts.toString(allowed);
		return pm.put(isTX?CMD_SET_PROPERTIES_TX:CMD_SET_PROPERTIES_RX, strProperties);
	}
	
	public EC request(boolean isTX, Properties ppts) {
		MessagePacket pkt = build(isTX, ppts);
		// A packet the matcher could not build is reported as NOT_ENOUGH_PARAMETERS instead of
		// being sent.
		if (pkt == null){
			return EC.NOT_ENOUGH_PARAMETERS;
		}
		return simpleRequest(pkt);
	}
}
