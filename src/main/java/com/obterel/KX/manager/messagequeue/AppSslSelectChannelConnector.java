/*
 * Jetty SSL connector that supplies the application's own connection objects. Jetty calls
 * newSslConnection for the TLS layer, which becomes an AppSslConnection so idle expiry can be
 * vetoed. It calls newPlainConnection for the connection on the decrypted endpoint, which comes
 * from AppConnection.newAppConnection.
 */
package com.obterel.KX.manager.messagequeue;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class AppSslSelectChannelConnector extends SslSelectChannelConnector
{
    public AppSslSelectChannelConnector(SslContextFactory sslContextFactory)
    {
        super(sslContextFactory);
    }

    protected AsyncConnection newPlainConnection(SocketChannel channel, AsyncEndPoint endPoint)
    {
        // The channel argument is unused. The endpoint given here is the one AppSslConnection
        // later reads back through getSslEndPoint().getConnection().
        return AppConnection.newAppConnection(this, endPoint);
    }

    protected SslConnection newSslConnection(AsyncEndPoint endpoint, SSLEngine engine)
    {
        return new AppSslConnection(engine, endpoint);
    }
}
