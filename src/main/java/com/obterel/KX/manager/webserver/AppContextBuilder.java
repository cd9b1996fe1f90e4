package com.obterel.KX.manager.webserver;

import com.obterel.KX.manager.cometd.CometdApp;
import com.obterel.KX.manager.config.WebConfig;

import org.eclipse.jetty.security.ConstraintAware;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.webapp.WebAppContext;

public class AppContextBuilder {
    private WebAppContext _webAppContext;
    private WebConfig _cfg;
    private static final String WEB_DEFAULT_XML = "WEB-INF/webdefault.xml";

    AppContextBuilder(WebConfig cfg) {
        _cfg = cfg;
    }

    public WebAppContext newWebAppContext() {
        _webAppContext = new WebAppContext();

        // A configured WAR takes precedence; otherwise content is served from the plain web path.
        if (_cfg.getWar() != null) {
            _webAppContext.setWar(_cfg.getWar());
        } else {
            _webAppContext.setResourceBase(_cfg.getWebPath());
        }

        _webAppContext.setContextPath("/");
        _webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        JerseyApp.appendTo(_webAppContext, "/ws/*");
        CometdApp.appendTo(_webAppContext, "/cometd/*");

        SecurityHandler sh = _webAppContext.getSecurityHandler();
        Constraint sc = new Constraint();
        sc.setDataConstraint(Constraint.DC_CONFIDENTIAL);

        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(sc);

        ((ConstraintAware)sh).addConstraintMapping(mapping);

        return _webAppContext;
    }
}
