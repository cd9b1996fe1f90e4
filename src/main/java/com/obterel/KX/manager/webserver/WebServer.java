/*
 * Jetty server that builds its handler and connectors when it starts. doStart calls
 * configureServer, which sizes the thread pool, builds the web application context and attaches
 * the optional session manager and login service. It then adds an HTTP connector when a positive
 * HTTP port is set, and an HTTPS connector, which is mandatory. The plain connector points its
 * confidential and integral redirects at the HTTPS port, so the context's confidential constraint
 * sends HTTP clients to HTTPS. Session listeners are attached only after the server has started.
 */
package com.obterel.KX.manager.webserver;

import com.obterel.KX.manager.config.WebConfig;
import com.obterel.KX.manager.main.Global;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer extends Server {
    private static final int MAX_IDLE_TIME = 60000;
    private static final Logger LOG = Log.getLogger(WebServer.class);
    private Connector httpConnector = null;
    private Connector httpsConnector = null;
    private WebConfig _cfg;
    private AppContextBuilder _builder = null;
    private SessionManager _sm;
    private LoginService _ls;


    public WebServer(WebConfig cfg, SessionManager sm, LoginService ls) {
        _cfg = cfg;
        _sm = sm;
        _ls = ls;
    }

    public void configureServer() {
        QueuedThreadPool qtp = new QueuedThreadPool(_cfg.getMaxThreads());

        // An HTTP port of -1 means HTTPS only, so four threads are kept ready; any other value,
        // including 0, keeps six.
        if (_cfg.getHttpPort() == -1) {
            qtp.setMinThreads(4);
        } else {
            qtp.setMinThreads(6);
        }

        setThreadPool(qtp);
        _builder = new AppContextBuilder(_cfg);
        WebAppContext context = _builder.newWebAppContext();

        if (_sm != null) {
            context.setSessionHandler(new SessionHandler(_sm));
        }

        // The realm name is taken from the login service's name.
        if (_ls != null) {
            SecurityHandler sh = context.getSecurityHandler();
            sh.setLoginService(_ls);
            sh.setRealmName(_ls.getName());
        }

        setHandler(context);

        // A port of 0 or below skips the HTTP connector.
        if (_cfg.getHttpPort() > 0) {
            setupHttpConnector();

            LOG.debug("HTTP Port: {}", _cfg.getHttpPort());
        }

        // Without a positive HTTPS port configuration fails with IllegalStateException, after the
        // HTTP connector may already have been added.
        if (_cfg.getHttpsPort() > 0) {
            setupHttpsConnector();

            LOG.debug("HTTPS Port: {}", _cfg.getHttpsPort());
        } else {
            throw new IllegalStateException("HTTPs port is invalid.");
        }
    }

    /**
     * Removes any connector from an earlier call, so reconfiguring does not leave a duplicate
     * listener.
     */
    public void setupHttpConnector() {
        if (httpConnector != null) {
            removeConnector(httpConnector);
        }

        httpConnector = createConnector(false);
    }

    public void setupHttpsConnector() {
        if (httpsConnector != null) {
            removeConnector(httpsConnector);
        }

        httpsConnector = createConnector(true);
    }

    public Connector createConnector(boolean ssl) {
        return createConnector8(ssl);
    }

    /**
     * Both branches set the port, a 60-second idle limit and disabled statistics, and register the
     * connector with this server before returning it.
     */
    public Connector createConnector8(boolean ssl) {
        int port;
        SelectChannelConnector connector;

        if (ssl) {
            port = _cfg.getHttpsPort();
            SslContextFactory sslCtxFactory = _cfg.newSSLContextFactory();
            connector = new KESslSelectChannelConnector(sslCtxFactory);
        } else {
            port = _cfg.getHttpPort();

            int httpsPort = _cfg.getHttpsPort();
            connector = new KESelectChannelConnector();
            connector.setConfidentialPort(httpsPort);
            connector.setIntegralPort(httpsPort);
            connector.setIntegralScheme("https");
            connector.setConfidentialScheme("https");
        }

        connector.setPort(port);
        connector.setMaxIdleTime(MAX_IDLE_TIME);
        connector.setStatsOn(false);
        addConnector(connector);

        return connector;
    }

    @Override
    protected void doStart() throws Exception {
        configureServer();
        super.doStart();
        Global.attachSessionListeners();
        System.out.println(((WebAppContext) getHandler()).getBaseResource().toString());
    }
}
