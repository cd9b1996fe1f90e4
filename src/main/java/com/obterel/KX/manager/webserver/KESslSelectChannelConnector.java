/*
 * HTTPS connector that wraps each decrypted stream in a KEAsyncHttpConnection, like the plain
 * connector. This lets KEHttpParser's cast of the SSL end point's connection succeed.
 */
package com.obterel.KX.manager.webserver;

import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class KESslSelectChannelConnector extends SslSelectChannelConnector {
    @Override
    protected AsyncConnection newPlainConnection(SocketChannel channel, AsyncEndPoint endPoint) {
        return new KEAsyncHttpConnection(this, endPoint, getServer());
    }

    public KESslSelectChannelConnector(SslContextFactory sslContextFactory) {
        super(sslContextFactory);
    }
}
