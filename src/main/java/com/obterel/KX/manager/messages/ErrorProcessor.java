/*
 * Logs an error code and returns a reply built from the incoming packet that carries that code.
 */
package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messagequeue.NetIO;

public class ErrorProcessor extends KEInCommand {

	public static MessagePacket process(int validateResult, MessagePacket in, NetIO connection) {
		System.out.println("Error: " + validateResult);
		return new MessagePacket(in, validateResult);
	}
}
