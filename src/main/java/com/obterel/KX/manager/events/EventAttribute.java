package com.obterel.KX.manager.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of known event ids with a default severity and message template. Severities are 2, 4
 * and 8, which doLog writes as info, warn and error.
 */
public class EventAttribute {
    public int eventId;
    public int severity;
    public String message;

    public EventAttribute(int severity, int eventId, String message) {
        this.eventId = eventId;
        this.severity = severity;
        this.message = message;
    }

    /**
     * Keyed by event id; registering an id again replaces the earlier entry.
     */
    private final static Map<Integer, EventAttribute> _eventTypes = new HashMap<>();
    static {
    	// Devices
    	newEventType(2, 257, "New device detected (id=%s).");
    	newEventType(4, 258, "New device lost (id=%s).");
        newEventType(2, 259, "Device power on (id=%s).");
        newEventType(4, 260, "Device lost (id=%s).");
        newEventType(4, 270, "Device disconnected with manager (id=%s).");
        newEventType(2, 261, "Device is moved in managed (id=%s).");
        newEventType(2, 262, "Device is moved out of managed (id=%s).");
        newEventType(4, 263, "Device is shutdown (id=%s).");
        newEventType(2, 264, "Upgrade started (id=%s).");
        newEventType(2, 265, "Upgrade succeeded (id=%s)");
        newEventType(4, 266, "Upgrade failed (id=%s).");
    	newEventType(2, 267, "Device is up (id=%s). ");
    	newEventType(2, 268, "Device shout (id=%s).");
    	newEventType(2, 269, "Device is back (id=%s).");

    	newEventType(2, 513, "New target is added (id=%s).");
    	newEventType(2, 514, "Target is removed (id=%s).");
    	newEventType(2, 515, "Target is modified (id=%s).");
    	newEventType(2, 516, "Target groups of a target are changed (id=%s).");
    	newEventType(2, 517, "Permissions of a target are changed (id=%s).");
    	newEventType(4, 519, "Target(id=%s) with a wrong transmitter mapping is removed..");

    	newEventType(2, 8193, "New user added (username=%s).");
    	newEventType(2, 8194, "User is removed (username=%s).");
    	newEventType(2, 8195, "User is modified (username=%s).");
    	newEventType(2, 8197, "User password is changed (username=%s).");
    	newEventType(2, 8199, "User groups of a user are changed (username=%s).");
    	newEventType(2, 8200, "User permissions are changed (username=%s).");
    	newEventType(2, 8201, "User preferences are changed (username=%s).");
    	// Takes two arguments: a username and then an integer count of minutes.
    	newEventType(2, 8202, "Current session timeout (username=%s) is changed to %d minute(s).");

    	newEventType(2, 2049, "New profile is added (id=%s).");
    	newEventType(2, 2050, "Profile is removed (id=%s).");
    	newEventType(2, 2051, "Profile is modified (id=%s).");

    	// ConnectionEvent supplies the streams joined with "|" and the target's combined name.
    	newEventType(2, 1040, "Connection %s to target %s established.");
    	newEventType(2, 1044, "Connection %s to target %s terminated.");

    	// System
        newEventType(2, 1026, "User login succeeded(username=%s).");
        newEventType(4, 1027, "User login failed(username=%s).");
        newEventType(2, 1028, "User logout(username=%s).");
        newEventType(4, 1029, "Unauthorized user login(username=%s).");

        // Takes two arguments: the session id and then the client ip.
        newEventType(2, 1056, "Session created(Sessionid=%s) from ip %s.");
        newEventType(2, 1057, "Session terminated normally(Sessionid=%s).");
        newEventType(4, 1058, "Session killed(Sessionid=%s).");
        newEventType(4, 1059, "Session timeout(Sessionid=%s).");

        // The %d placeholder needs an integer seconds value, not a String.
        newEventType(8, 4099, "System will reboot in %d seconds.");
        newEventType(8, 4098, "System will be shutdown in %d seconds.");

        newEventType(2, 4247, "License key is detected.");

        // globalsettings
        newEventType(2, 4101, "Global settings has been changed.(code=0x%x)");

        // Maintenance
        newEventType(4, 4114, "System logs are cleared.");

        // FirmwareManagement
        newEventType(2, 4102, "Upgrade file is received.");

        //SystemBackup
        newEventType(2, 4115, "System backup completed.");

        //SystemRestore
        newEventType(2, 4116, "System restore completed.");
        newEventType(2, 4118, "A new certificate has been created.");
        newEventType(2, 4119, "Certificate import completed.");
        newEventType(2, 4120, "Certificate restore completed.");
        newEventType(4, 4117, "System restore failed.");
        //SystemErrors
        newEventType(8, 4249, "Severe error happened.");
        newEventType(8, 4248, "Warning error happened.");
    }

    private static void newEventType(int severity, int eventId, String message) {
        _eventTypes.put(eventId, new EventAttribute(severity, eventId, message));
    }

    /**
     * Ids that are not registered default to severity 2.
     */
    public static int defaultSeverity(int eventId) {
        EventAttribute et = _eventTypes.get(eventId);
        if (et == null)
            return 2;
        else
            return et.severity;
    }

    /**
     * Ids that are not registered have no template and return null.
     */
    public static String logMessage(int eventId) {
        EventAttribute et = _eventTypes.get(eventId);
        if (et == null)
            return null;
        else
            return et.message;
    }

}
