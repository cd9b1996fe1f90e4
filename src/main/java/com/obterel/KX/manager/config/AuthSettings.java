/*
 * Holds local, LDAP, RADIUS and TACACS authentication settings and reports which of them differ
 * from another instance as a bitmask of the *_CHANGED flags.
 */
package com.obterel.KX.manager.config;

import com.obterel.KX.manager.util.OSMappable;

/**
 * Stores a bunch of authentication related configurations.
 */
public class AuthSettings extends OSMappable {
    public static final int LOCAL_AUTH_CHANGED = 1 << 0;
    public static final int RADIUS_CHANGED = 1 << 1;
    public static final int LDAP_CHANGED = 1 << 2;
    public static final int TACACS_CHANGED = 1 << 3;
    /**
     * Every bit is set, so it matches any flag when ANDed.
     */
    public static final int ALL_CHANGED = 0xFFFFFFFF;

    public boolean LocalAuthEnable;
    public LDAPSettings LDAP;
    public RadiusSettings Radius;
    public TACACSSettings TACACS;

    public static AuthSettings DEFAULT = new AuthSettings(
            true, LDAPSettings.DEFAULT, RadiusSettings.DEFAULT, TACACSSettings.DEFAULT);

    /**
     * Local authentication is on, and the other three sections come from their classes' DEFAULT
     * objects.
     */
    public AuthSettings() {
        this(true, LDAPSettings.DEFAULT, RadiusSettings.DEFAULT, TACACSSettings.DEFAULT);
    }

    public AuthSettings(boolean localen, LDAPSettings ldap, RadiusSettings radius, TACACSSettings tacacs) {
        LocalAuthEnable = localen;
        LDAP = ldap;
        Radius = radius;
        TACACS = tacacs;
    }

    /**
     * Sets one bit per differing section; for example, differing LDAP and TACACS settings give 4 |
     * 8 = 12, and identical ones give 0. auth2 must be non-null, and so must this object's LDAP,
     * Radius and TACACS fields.
     */
    public int checkChanged(AuthSettings auth2) {
        int changed = 0;
        if (LocalAuthEnable != auth2.LocalAuthEnable)
            changed |= LOCAL_AUTH_CHANGED;
        if (!LDAP.equals(auth2.LDAP))
            changed |= LDAP_CHANGED;
        if (!Radius.equals(auth2.Radius))
            changed |= RADIUS_CHANGED;
        if (!TACACS.equals(auth2.TACACS))
            changed |= TACACS_CHANGED;
        return changed;
    }
}
