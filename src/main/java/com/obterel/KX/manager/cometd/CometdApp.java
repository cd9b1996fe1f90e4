package com.obterel.KX.manager.cometd;

import org.cometd.server.CometdServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * CometdApp is in charge of the initialization of the cometd server.
 * It will append a servlet for CometdServlet and BayeuxInitializer(UpdateMessenger) in the servlet handler.
 */
public class CometdApp {
    private final static ServletHolder cometdServletHolder;
    private final static ServletHolder bayeuxInitHolder;

    static
    {
        // Setup the Comet servlet
        cometdServletHolder = new ServletHolder(new CometdServlet());
        cometdServletHolder.setInitOrder(1);
        cometdServletHolder.setInitParameter("transports", "org.cometd.websocket.server.WebSocketTransport");
        cometdServletHolder.setInitParameter("ws.threadPoolMaxSize", "16");
        cometdServletHolder.setInitParameter("jsonContext", "org.cometd.server.JacksonJSONContextServer");
        cometdServletHolder.setInitParameter("maxSessionsPerBrowser", "-1");
        
        //Setup the Bayeux initializer servlet, initialized after the Comet servlet
        bayeuxInitHolder = new ServletHolder("initializer", BayeuxInitializer.class);
        bayeuxInitHolder.setInitOrder(2);
    }

    /**
     * Appends the CometdServlet to the
     * given {@link org.eclipse.jetty.servlet.ServletContextHandler}
     *
     * @param context the ServletContextHandler to append to
     * @param cometdURLMapping the servlet path mapping for the Cometd servlet
     * @return the cometd servlet holder
     */
     public static ServletHolder appendTo(ServletContextHandler context, String cometdURLMapping)
     {
         context.addServlet(cometdServletHolder, cometdURLMapping);
         context.getServletHandler().addServlet(bayeuxInitHolder);
         return cometdServletHolder;
     }

}
