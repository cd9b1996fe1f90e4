/*
 * Holds system-wide manager settings behind getters and setters and supports change detection.
 * compare returns a bitmask of CHANGE_* flags for every group of fields that differs from another
 * instance, and callers can test that mask against CHANGE_PUSH_RX or CHANGE_PUSH_TX. clone copies
 * another instance's values into this one field by field. The default permission starts from
 * GlobalPolicy, and GlobalPolicy also builds DEFAULT. License information sits apart: compare and
 * clone ignore it, and only updateLicenseInfo sets it.
 */
package com.obterel.KX.manager.config;

import com.obterel.KX.manager.main.GlobalPolicy;
import com.obterel.KX.manager.util.OSMappable;

/**
 * Stores a bunch of global system-wide configurations.
 */
public class GlobalSettings extends OSMappable {
    public GlobalSettings() {

    }

    /**
     * Sets every field except two. The default permission keeps the GlobalPolicy value from its
     * initializer, and the license information stays an empty string.
     */
    public GlobalSettings(String name,
                          String desc,
                          int http,
                          int https,
                          int devPort,
                          boolean loginRequired,
                          byte allowed,
                          String userId,
                          boolean beeper,
                          int resolution,
                          int occupyTimeout,
                          int edid)
    {
        setManagerName(name);
        setManagerDescription(desc);
        setHttp(http);
        setHttps(https);
        setDeviceInterfacePort(devPort);
        setRxLoginRequired(loginRequired);
        setAllowedConnectionMode(allowed);
        setAnonymousUserId(userId);
        setBeeper(beeper);
        setResolution(resolution);
        setOccupyTimeout(occupyTimeout);
        setEdid(edid);
    }

    ///
    /// Bitfield mask defines for the changes in global settings.
    ///
    public static final int CHANGE_NOTHING          = 0;

    /**
     * Each flag is a distinct bit so compare can combine several; bits 9 to 27 are unused, and
     * CHANGE_OTHER sits at bit 28.
     */
    public static final int CHANGE_NAME             = 1 << 0;     /* Change in name. */
    public static final int CHANGE_PORTS            = 1 << 1;     /* Change in server ports. */
    public static final int CHANGE_LOGINREQUIRED    = 1 << 2;     /* Change of login required settings. */
    public static final int CHANGE_CONNMODE         = 1 << 3;     /* Change of allowed connection mode. */
    public static final int CHANGE_TARGETPERM       = 1 << 4;     /* Change of rx target permission */
    public static final int CHANGE_BEEPER           = 1 << 5;     /* Change of beeper */
    public static final int CHANGE_RESOLUTION       = 1 << 6;     /* Change of resolution */
    public static final int CHANGE_OCCUPYTIMEOUT    = 1 << 7;     /* Change of occupy timeout */
    public static final int CHANGE_EDID             = 1 << 8;     /* Change of EDID mode */
    public static final int CHANGE_OTHER            = 1 << 28;    /* Any other change not reflected above. */

    /**
     * The push masks combine flags: CHANGE_PUSH_RX is just CHANGE_BEEPER (32), and CHANGE_PUSH_TX
     * is 32 | 64 | 128 | 256 = 480. A compare result that gives a nonzero value when ANDed with
     * CHANGE_PUSH_TX touches beeper, resolution, occupy timeout or EDID.
     */
    public static final int CHANGE_PUSH_RX          = CHANGE_BEEPER;
    public static final int CHANGE_PUSH_TX          = CHANGE_BEEPER | CHANGE_RESOLUTION | CHANGE_OCCUPYTIMEOUT | CHANGE_EDID;

    private String _managerName;            /* System name as assigned by user. */
    private String _managerDescription;     /* System description as assigned by user. */
    private int _http;                      /* HTTP port. */
    private int _https;                     /* HTTPS port. */
    private int _deviceInterfacePort;       /* Device interface port */
    private boolean _rxLoginRequired;       /* Is rx login required? */
    private byte _allowedConnectionMode;    /* Allowed connection mode. */
    /**
     * Taken from GlobalPolicy when each instance is created, before any constructor body runs;
     * setDefaultPerm and clone can replace it.
     */
    private byte _defaultPerm = GlobalPolicy.getUserDefaultPermission();  /* Default permission for general rx users */
    private String _anonymousUserId;        /* Anonymous user id */
    private boolean _beeper;                /* Beeper enable/disable */
    private int _resolution;                /* Default resolution */
    private int _occupyTimeout;             /* Local occupy timeout period */
    private int _Edid;                      /* Default EDID Mode */
    private String _licenseInfo = "";       /* License information */

    public boolean isRxLoginRequired() {
        return _rxLoginRequired;
    }

    public void setRxLoginRequired(boolean rxLoginRequired) {
        _rxLoginRequired = rxLoginRequired;
    }

    public byte getAllowedConnectionMode() {
        return _allowedConnectionMode;
    }

    public void setAllowedConnectionMode(byte allowedConnectionMode) {
        _allowedConnectionMode = allowedConnectionMode;
    }

    public String getAnonymousUserId() {
        return _anonymousUserId;
    }

    public void setAnonymousUserId(String anonymousUserId) {
        _anonymousUserId = anonymousUserId;
    }

    public String getManagerName() {
        return _managerName;
    }

    public void setManagerName(String managerName) {
        _managerName = managerName;
    }

    public String getManagerDescription() {
        return _managerDescription;
    }

    public void setManagerDescription(String managerDescription) {
        _managerDescription = managerDescription;
    }

    public int getHttp() {
        return _http;
    }

    public void setHttp(int http) {
        _http = http;
    }

    public int getHttps() {
        return _https;
    }

    public void setHttps(int https) {
        _https = https;
    }

    /**
     * Tests each group and ORs in its flag, so the result lists every kind of change at once. For
     * example, a new name and a toggled beeper give 1 | 32 = 33, and identical settings give
     * CHANGE_NOTHING. This object's name, description and anonymous user id must be non-null; a
     * null in gs simply counts as a change.
     */
    public int compare(GlobalSettings gs) {
        int changed = CHANGE_NOTHING;

        // Names are compared with String.equals, so any difference in case or whitespace counts as
        // a change.
        if (!getManagerName().equals(gs.getManagerName()))
            changed |= CHANGE_NAME;
        // Any of the three ports differing sets the single CHANGE_PORTS bit.
        if (getHttp() != gs.getHttp() ||
                getHttps() != gs.getHttps() ||
                getDeviceInterfacePort() != gs.getDeviceInterfacePort())
            changed |= CHANGE_PORTS;
        if (isRxLoginRequired() != gs.isRxLoginRequired())
            changed |= CHANGE_LOGINREQUIRED;
        if (getAllowedConnectionMode() != gs.getAllowedConnectionMode())
            changed |= CHANGE_CONNMODE;
        // The constructor never sets this field, so two instances built from identical arguments
        // can still differ here once setDefaultPerm has been called on one of them.
        if (getDefaultPerm() != gs.getDefaultPerm())
            changed |= CHANGE_TARGETPERM;
        if (isBeeper() != gs.isBeeper())
            changed |= CHANGE_BEEPER;
        if (getResolution() != gs.getResolution())
            changed |= CHANGE_RESOLUTION;
        if (getOccupyTimeout() != gs.getOccupyTimeout())
            changed |= CHANGE_OCCUPYTIMEOUT;
        if (getEdid() != gs.getEdid())
            changed |= CHANGE_EDID;


        /* Other changes, not yet reflected into above categories. */
        if (!getManagerDescription().equals(gs.getManagerDescription()) || !getAnonymousUserId().equals(gs.getAnonymousUserId()))
        {
            // Description and anonymous user id have no flag of their own, so a difference in
            // either is reported only as CHANGE_OTHER.
            changed |= CHANGE_OTHER;
        }

        return changed;
    }

    /**
     * Copies gs into this object in place, overwriting every field that compare checks. Despite
     * the name it overloads rather than overrides Object.clone, and it does not copy the license
     * information.
     */
    public void clone(GlobalSettings gs) {
        setManagerName(gs.getManagerName());
        setManagerDescription(gs.getManagerDescription());
        setHttp(gs.getHttp());
        setHttps(gs.getHttps());
        setDeviceInterfacePort(gs.getDeviceInterfacePort());
        setRxLoginRequired(gs.isRxLoginRequired());
        setAllowedConnectionMode(gs.getAllowedConnectionMode());
        setDefaultPerm(gs.getDefaultPerm());
        setAnonymousUserId(gs.getAnonymousUserId());
        setBeeper(gs.isBeeper());
        setResolution(gs.getResolution());
        setOccupyTimeout(gs.getOccupyTimeout());
        setEdid(gs.getEdid());
    }

    /**
     * Default global settings.
     */
    public static final GlobalSettings DEFAULT = GlobalPolicy.getDefaultGlobalSettings();

    public int getDeviceInterfacePort() {
        return _deviceInterfacePort;
    }

    public void setDeviceInterfacePort(int deviceInterfacePort) {
        _deviceInterfacePort = deviceInterfacePort;
    }

    public byte getDefaultPerm() {
        return _defaultPerm;
    }

    public void setDefaultPerm(byte defaultPerm) {
        _defaultPerm = defaultPerm;
    }

    public boolean isBeeper() {
        return _beeper;
    }

    public void setBeeper(boolean beeper) {
        _beeper = beeper;
    }

    public int getResolution() {
        return _resolution;
    }

    public void setResolution(int resolution) {
        _resolution = resolution;
    }

    public int getOccupyTimeout() {
        return _occupyTimeout;
    }

    public void setOccupyTimeout(int occupyTimeout) {
        _occupyTimeout = occupyTimeout;
    }

    public int getEdid() {
        return _Edid;
    }

    public void setEdid(int edid) {
        _Edid = edid;
    }

    public String getLicenseInfo() {
        return _licenseInfo;
    }

    /**
     * The argument is ignored, so calls through this setter leave the license information
     * unchanged.
     */
    public void setLicenseInfo(String licenseInfo) {    // read only
    }

    /**
     * The only method that changes the license information.
     */
    public void updateLicenseInfo(String licenseInfo) {
        _licenseInfo = licenseInfo;
    }
}
