package com.obterel.KX.manager.messages;

/**
 * PacketParam is the base interface class of all parameter containers with reflection 
 * mechanism while parsing data packets.
 * 
 */
public interface PacketParam
{
	/* Empty for marking PacketParam only */ 
}
