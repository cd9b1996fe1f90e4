/*
 * An asynchronous Jetty HTTP connection that behaves as its base except for the parser it creates:
 * newHttpParser passes the same request buffers, endpoint and event handler to a KEHttpParser.
 */
package com.obterel.KX.manager.webserver;

import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AsyncHttpConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;

/**
 * An HTTP connection whose parser reports upload progress (KEHttpParser).
 */
public class KEAsyncHttpConnection extends AsyncHttpConnection {
	public KEAsyncHttpConnection(Connector connector, EndPoint endpoint, Server server) {
		super(connector, endpoint, server);
	}

	@Override
	protected HttpParser newHttpParser(Buffers requestBuffers, EndPoint endpoint, HttpParser.EventHandler requestHandler) {
		return new KEHttpParser(requestBuffers, endpoint, requestHandler);
	}
}
