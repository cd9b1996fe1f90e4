/*
 * Holds LDAP connection settings for two servers plus search and credential fields. Its equals
 * ignores fields that are not in use while LDAP or LDAP authorization is disabled.
 */
package com.obterel.KX.manager.config;

public class LDAPSettings {
    public boolean LDAPEnable;
    public boolean EncodeEnable;
    public boolean LDAPAuthorEnable;
    public HostSetting LDAPServer;
    public HostSetting LDAPServer2;
    public String BaseDN;
    public int Timeout;
    public String SearchDN;
    public String Username;
    public String Password;

    public LDAPSettings() {
    }

    /**
     * Wraps each server's host and port in a new HostSetting.
     */
    public LDAPSettings(boolean ldapen, boolean encodeen, boolean authoren,
                        String svr1, int p1,
                        String svr2, int p2,
                        String basedn, int timeout, String searchdn,
                        String user, String pass) {
        LDAPEnable = ldapen;
        EncodeEnable = encodeen;
        LDAPAuthorEnable = authoren;
        LDAPServer = new HostSetting();
        LDAPServer.Host = svr1;
        LDAPServer.Port = p1;
        LDAPServer2 = new HostSetting();
        LDAPServer2.Host = svr2;
        LDAPServer2.Port = p2;
        BaseDN = basedn;
        Timeout = timeout;
        SearchDN = searchdn;
        Username = user;
        Password = pass;
    }

    /**
     * Checks the enable flag first. Only when LDAP is enabled on both does it go on to compare
     * encoding, both servers, base DN, search DN, timeout and the authorization flag, and username
     * and password count only when authorization is on. For example, two disabled configurations
     * with different servers are equal. other must be a non-null LDAPSettings, and when LDAP is
     * enabled this object's strings and servers must be non-null.
     */
    @Override
    public boolean equals(Object other) {
        LDAPSettings ldap2 = (LDAPSettings) other;
        if (LDAPEnable != ldap2.LDAPEnable)
            return false;

        if (!LDAPEnable) // if both of the LDAP are disabled,then they're equal.
            return true;

        if (EncodeEnable != ldap2.EncodeEnable)
            return false;

        // Calls HostSetting's equals overload, which compares host and port.
        if (!LDAPServer.equals(ldap2.LDAPServer))
            return false;

        if (!LDAPServer2.equals(ldap2.LDAPServer2))
            return false;

        if (!BaseDN.equals(ldap2.BaseDN))
            return false;

        if (!SearchDN.equals(ldap2.SearchDN))
            return false;

        if (Timeout != ldap2.Timeout)
            return false;

        if (LDAPAuthorEnable != ldap2.LDAPAuthorEnable)
            return false;

        if (LDAPAuthorEnable) {
            if (!Username.equals(ldap2.Username) || !Password.equals(ldap2.Password))
                return false;
        }
        return true;
    }

    public static LDAPSettings DEFAULT = new LDAPSettings(false, false, false,
            "", 389, "", 389, "", 10,
            "", "", "");
}
