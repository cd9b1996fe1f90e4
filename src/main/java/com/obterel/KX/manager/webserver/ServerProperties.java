/*
 * Holds this manager's own firmware version and IPv4/IPv6 network settings as an entity with a
 * fixed id and names. Each value is a plain field with a getter and setter and no validation. The
 * version starts at a snapshot default, the address fields start null and the IPv6 prefix starts
 * at 0.
 */
package com.obterel.KX.manager.webserver;

import com.obterel.KX.manager.devices.Entity;

public class ServerProperties extends Entity {
    private String _fwVersion = "0.0.1-SNAPSHOT";
    private String _ipV4Addr;
    private String _ipV4NetMask;
    private String _ipV4Gateway;
    private String _ipV6Addr;
    private int _ipV6Prefix;
    private String _ipV6Gateway;

    public ServerProperties( ) {
        // Every instance passes the same identifier and names to Entity.
        super("000000000001", "KEManager", "KEManager");
    }

    public String getFwVersion( ) {
        return _fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        _fwVersion = fwVersion;
    }

    public String getIpV4Addr( ) {
        return _ipV4Addr;
    }

    public void setIpV4Addr(String ipV4Addr) {
        _ipV4Addr = ipV4Addr;
    }

    public String getIpV4NetMask( ) {
        return _ipV4NetMask;
    }

    public void setIpV4NetMask(String ipV4NetMask) {
        _ipV4NetMask = ipV4NetMask;
    }

    public String getIpV4Gateway( ) {
        return _ipV4Gateway;
    }

    public void setIpV4Gateway(String ipV4Gateway) {
        _ipV4Gateway = ipV4Gateway;
    }

    public String getIpV6Addr( ) {
        return _ipV6Addr;
    }

    public void setIpV6Addr(String ipV6Addr) {
        _ipV6Addr = ipV6Addr;
    }

    public int getIpV6Prefix( ) {
        return _ipV6Prefix;
    }

    /**
     * Stores the value returned by getIpV6Prefix.
     */
    public void setIpV6NetMask(int ipV6Prefix) {
        _ipV6Prefix = ipV6Prefix;
    }

    public String getIpV6Gateway( ) {
        return _ipV6Gateway;
    }

    public void setIpV6Gateway(String ipV6Gateway) {
        _ipV6Gateway = ipV6Gateway;
    }
}
