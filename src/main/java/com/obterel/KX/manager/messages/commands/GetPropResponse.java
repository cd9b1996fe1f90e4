package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.messages.PacketParam;

/**
 * Response holding a return code and a properties string.
 */
public class GetPropResponse implements PacketParam {
	public short rc;
	public String properties;
}
