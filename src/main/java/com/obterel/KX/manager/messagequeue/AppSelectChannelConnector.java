/*
 * Jetty select-channel connector that wraps each accepted socket in an AppConnection, which the
 * factory also registers with the global device endpoint list.
 */
package com.obterel.KX.manager.messagequeue;

import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

public class AppSelectChannelConnector extends SelectChannelConnector {

	@Override
	protected AsyncConnection newConnection(SocketChannel channel,
			AsyncEndPoint endpoint) {
		return AppConnection.newAppConnection(this, endpoint);
	}

}
