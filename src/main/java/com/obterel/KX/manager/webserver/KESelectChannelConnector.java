/*
 * Plain HTTP connector that creates KEAsyncHttpConnection connections, the type KEHttpParser casts
 * an end point's connection to.
 */
package com.obterel.KX.manager.webserver;

import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

public class KESelectChannelConnector extends SelectChannelConnector {
    @Override
    protected AsyncConnection newConnection(SocketChannel channel, AsyncEndPoint endpoint) {
        return new KEAsyncHttpConnection(this, endpoint, getServer());
    }
}
