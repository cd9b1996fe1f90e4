/*
 * Pairs ANMS settings with authentication settings in one object; DEFAULT combines the DEFAULT
 * instances of ANMSSettings and AuthSettings.
 */
package com.obterel.KX.manager.config;

import com.obterel.KX.manager.util.OSMappable;

public class FatANMS extends OSMappable {
    public FatANMS() {
    }

    public FatANMS(ANMSSettings anms, AuthSettings auth) {
        ANMS = anms;
        Authentication = auth;
    }

    public ANMSSettings ANMS;

    public AuthSettings Authentication;

    public static final FatANMS DEFAULT = new FatANMS(ANMSSettings.DEFAULT, AuthSettings.DEFAULT);
}
