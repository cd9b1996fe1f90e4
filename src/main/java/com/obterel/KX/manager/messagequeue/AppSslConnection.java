/*
 * Jetty SSL connection whose idle-timeout handling first asks the application connection layered
 * on its SSL endpoint whether to close. The close goes ahead when no such connection is attached
 * or when it agrees.
 */
package com.obterel.KX.manager.messagequeue;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class AppSslConnection extends SslConnection
{
    private static final Logger LOG = Log.getLogger(AppSslConnection.class);

    private AppConnection _delegatee = null;

    public AppSslConnection(SSLEngine engine, EndPoint endp)
    {
        super(engine, endp);
    }

    public void onIdleExpired(long idleForMs)
    {
        // The connection is looked up afresh on every expiry rather than cached at construction. A
        // false from checkCloseOnIdleExpired keeps the connection open by skipping the default
        // handling.
        this._delegatee = ((AppConnection)getSslEndPoint().getConnection());
        if ((this._delegatee != null) && (!this._delegatee.checkCloseOnIdleExpired(idleForMs))) {
            return;
        }
        super.onIdleExpired(idleForMs);
    }
}
