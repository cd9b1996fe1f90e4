/*
 * SSL connection that, when idle time expires, first notifies the connection layered on its SSL
 * end point, then runs the default SSL idle handling.
 */
package com.obterel.KX.manager.webserver;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.SslConnection;

public class KESslConnection extends SslConnection {
    public KESslConnection( SSLEngine engine, EndPoint endp ) {
        super(engine, endp);
    }

    @Override
    public void onIdleExpired(long idleForMs) {
        SslEndPoint e = (SslEndPoint)_endp;
        e.getConnection().onIdleExpired(idleForMs);
        super.onIdleExpired(idleForMs);
   }
}
