/*
 * Servlet used only for its init hook: it takes the BayeuxServer that the CometD servlet,
 * initialized before it, stored in the servlet context and passes it to UpdateMessenger.create.
 */
package com.obterel.KX.manager.cometd;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.cometd.bayeux.server.BayeuxServer;

/**
 * Initializer for UpdateMessenger
 */
public class BayeuxInitializer extends GenericServlet {

    @Override
    public void init() throws ServletException {
        BayeuxServer bayeux = (BayeuxServer) getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        UpdateMessenger.create(bayeux);
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // It serves no requests; any request routed here fails.
        throw new ServletException();
    }
}
