/*
 * Static registry that maps each event type id to a default severity and a printf-style message
 * template. The static initializer fills it once when the class loads. defaultSeverity and
 * logMessage are the only lookups. For an unregistered id they return EL_INFO and null
 * respectively. The caller supplies the values for the %s, %d and %x slots in each template.
 */
package com.obterel.KX.manager.events;

import java.util.HashMap;
import java.util.Map;

public class EventAttribute {
    /**
     * Key under which this entry is stored in the registry.
     */
    public int eventId;
    /**
     * One of the KEEvent EL_ levels; defaultSeverity returns it.
     */
    public int severity;
    /**
     * Template with printf-style slots; logMessage returns it unformatted.
     */
    public String message;

    /**
     * Severity comes before the event id here, the reverse of the field order, so swapped
     * arguments would still compile.
     */
    public EventAttribute(int severity, int eventId, String message) {
        this.eventId = eventId;
        this.severity = severity;
        this.message = message;
    }

    /**
     * Keyed by event id; registering the same id twice keeps only the later entry, because
     * HashMap.put replaces the earlier value.
     */
    private final static Map<Integer, EventAttribute> _eventTypes = new HashMap<>();
    static {
    	// Devices
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_NEWDEVICE_ON, "New device detected (id=%s).");
    	// Losing a device, new or known, is registered as a warning, while detection and power-on
    	// are info.
    	newEventType(KEEvent.EL_WARN, KEEvent.ET_NEWDEVICE_LOST, "New device lost (id=%s).");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_POWERON, "Device power on (id=%s).");
        newEventType(KEEvent.EL_WARN, KEEvent.ET_DEVICE_LOST, "Device lost (id=%s).");
        // This is a warning, like loss and shutdown, so a disconnect shows at the same level as a
        // lost device.
        newEventType(KEEvent.EL_WARN, KEEvent.ET_DEVICE_POWEROFF, "Device disconnected with manager (id=%s).");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_JOINED, "Device is moved in managed (id=%s).");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_UNJOINED, "Device is moved out of managed (id=%s).");
        newEventType(KEEvent.EL_WARN, KEEvent.ET_DEVICE_SHUTDOWN, "Device is shutdown (id=%s).");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_UPGRADE_STARTED, "Upgrade started (id=%s).");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_UPGRADE_SUCCEEDED, "Upgrade succeeded (id=%s)");
        // Of the three upgrade outcomes, only failure is a warning.
        newEventType(KEEvent.EL_WARN, KEEvent.ET_DEVICE_UPGRADE_FAILED, "Upgrade failed (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_SYNCED, "Device is up (id=%s). ");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_SHOUT, "Device shout (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_DEVICE_BACK, "Device is back (id=%s).");

    	newEventType(KEEvent.EL_INFO, KEEvent.ET_TARGET_ADDED, "New target is added (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_TARGET_REMOVED, "Target is removed (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_TARGET_MODIFIED, "Target is modified (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_TARGET_GROUPS_CHANGED, "Target groups of a target are changed (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_TARGET_PERMISSIONS_CHANGED, "Permissions of a target are changed (id=%s).");
    	// Registered as a warning with one %s slot, the target id.
    	newEventType(KEEvent.EL_WARN, KEEvent.ET_TARGET_DATA_INVALID, "Target(id=%s) with a wrong transmitter mapping is removed..");

    	// User templates take the username as their first value, not an id.
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_ADDED, "New user added (username=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_REMOVED, "User is removed (username=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_MODIFIED, "User is modified (username=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_PASSWORD_CHANGED, "User password is changed (username=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_GROUPS_CHANGED, "User groups of a user are changed (username=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_PERMISSIONS_CHANGED, "User permissions are changed (username=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_PREFERENCES_CHANGED, "User preferences are changed (username=%s).");
    	// Needs two values in order: the username for %s and a whole number of minutes for %d.
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_USER_SESSIONTIMEOUT_CHANGED, "Current session timeout (username=%s) is changed to %d minute(s).");

    	newEventType(KEEvent.EL_INFO, KEEvent.ET_PROFILE_ADDED, "New profile is added (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_PROFILE_REMOVED, "Profile is removed (id=%s).");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_PROFILE_MODIFIED, "Profile is modified (id=%s).");

    	// Connection templates take two %s values: the connection first, then the target.
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_OPER_RX_CONNECT_STARTED, "Connection %s to target %s established.");
    	newEventType(KEEvent.EL_INFO, KEEvent.ET_OPER_RX_DISCONNECT, "Connection %s to target %s terminated.");

    	// System
        newEventType(KEEvent.EL_INFO, KEEvent.ET_OPER_LOGIN_SUCCEEDED, "User login succeeded(username=%s).");
        // Failed and unauthorized logins are warnings; success and logout are info.
        newEventType(KEEvent.EL_WARN, KEEvent.ET_OPER_LOGIN_FAILED, "User login failed(username=%s).");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_OPER_LOGOUT, "User logout(username=%s).");
        newEventType(KEEvent.EL_WARN, KEEvent.ET_OPER_LOGIN_UNAUTHORIZED, "Unauthorized user login(username=%s).");

        // Needs two values: the session id, then the client IP address.
        newEventType(KEEvent.EL_INFO, KEEvent.ET_OPER_SESSION_CREATED, "Session created(Sessionid=%s) from ip %s.");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_OPER_SESSION_CLOSED, "Session terminated normally(Sessionid=%s).");
        // Killed and timed-out sessions are warnings; a normal close is info.
        newEventType(KEEvent.EL_WARN, KEEvent.ET_OPER_SESSION_KILLED, "Session killed(Sessionid=%s).");
        newEventType(KEEvent.EL_WARN, KEEvent.ET_OPER_SESSION_TIMEOUT, "Session timeout(Sessionid=%s).");

        // Reboot and shutdown notices are registered at EL_ERROR and need the delay in seconds as
        // an integer for %d.
        newEventType(KEEvent.EL_ERROR, KEEvent.ET_MANAGER_REBOOT, "System will reboot in %d seconds.");
        newEventType(KEEvent.EL_ERROR, KEEvent.ET_MANAGER_SHUTDOWN, "System will be shutdown in %d seconds.");

        // This template and the maintenance, backup and restore ones below have no slots, so they
        // need no values.
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_LICENSE_UPDATED, "License key is detected.");

        // globalsettings
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_PROPERTIES_CHANGED, "Global settings has been changed.(code=0x%x)");

        // Maintenance
        newEventType(KEEvent.EL_WARN, KEEvent.ET_MANAGER_CLEARLOG, "System logs are cleared.");

        // FirmwareManagement
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_UPGRADE_FILE_RECEIVED, "Upgrade file is received.");

        //SystemBackup
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_BACKUP, "System backup completed.");

        //SystemRestore
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_RESTORE, "System restore completed.");
        // The certificate events are all info.
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_NEW_CERTIFICATE, "A new certificate has been created.");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_IMPORT_CERTIFICATE, "Certificate import completed.");
        newEventType(KEEvent.EL_INFO, KEEvent.ET_MANAGER_RESTORE_CERTIFICATE, "Certificate restore completed.");
        // The only warning among the backup and restore events.
        newEventType(KEEvent.EL_WARN, KEEvent.ET_MANAGER_RESTORE_FAILED, "System restore failed.");
        //SystemErrors
        newEventType(KEEvent.EL_ERROR, KEEvent.ET_MANAGER_SEVERE_ERROR, "Severe error happened.");
        // Registered at EL_ERROR like the severe entry above, so defaultSeverity returns error for
        // both ids.
        newEventType(KEEvent.EL_ERROR, KEEvent.ET_MANAGER_WARN_ERROR, "Warning error happened.");
    }

    /**
     * Only called from the static initializer, so the map is not written after class loading.
     */
    private static void newEventType(int severity, int eventId, String message) {
        _eventTypes.put(eventId, new EventAttribute(severity, eventId, message));
    }

    /**
     * For an id that is not registered, this returns EL_INFO instead of failing, so unknown events
     * default to info level.
     */
    public static int defaultSeverity(int eventId) {
        EventAttribute et = _eventTypes.get(eventId);
        if (et == null)
            return KEEvent.EL_INFO;
        else
            return et.severity;
    }

    /**
     * Returns null for an unregistered id; the caller must handle that case before formatting.
     */
    public static String logMessage(int eventId) {
        EventAttribute et = _eventTypes.get(eventId);
        if (et == null)
            return null;
        else
            return et.message;
    }

}
