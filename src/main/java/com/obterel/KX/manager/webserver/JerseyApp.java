/*
 * Creates one Jersey servlet when the class loads; it scans the webservice package for resources,
 * with POJO JSON mapping on. appendTo mounts that same holder on a context at the given path.
 */
package com.obterel.KX.manager.webserver;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class JerseyApp {
    private static final ServletHolder jerseyServlet;

    static {
        DefaultResourceConfig jerseyApp = new PackagesResourceConfig("com.obterel.KX.manager.webservice");
        jerseyApp.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", true);
        jerseyServlet = new ServletHolder(new ServletContainer(jerseyApp));
    }

    public static ServletHolder appendTo(ServletContextHandler context, String pathSpec) {
        context.addServlet(jerseyServlet, pathSpec);

        return jerseyServlet;
    }
}
