/*
 * Checked exception for packet format errors; it can also carry a cause.
 */
package com.obterel.KX.manager.messages;

public class PacketFormatException extends Exception {
	
	public PacketFormatException(String msg){
		super(msg);
	}

	public PacketFormatException(Exception e, String msg) {
		super(msg, e);
	}
}
