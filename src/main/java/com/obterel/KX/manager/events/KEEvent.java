package com.obterel.KX.manager.events;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Base event. Each specific code is its category value plus a low byte, e.g. ET_DEVICE_LOST 0x104
 * = ET_DEVICE 0x100 + 0x04, and ET_UGROUP_ADDED 0x2011 = ET_USER 0x2000 + 0x11.
 */
public class KEEvent {
	/**
	 * Category values are distinct single bits, so no two categories overlap.
	 */
	public static final int ET_DEVICE = 0x100;
	public static final int ET_TARGET = 0x200;
	public static final int ET_OPER = 0x400;
	public static final int ET_PROFILE = 0x800;
	public static final int ET_MANAGER = 0x1000;
	public static final int ET_USER = 0x2000;
	public static final int ET_CONFIG = 0x4000;
	
	public static final int ET_NEWDEVICE_ON = 0x101; // subject is device id
	public static final int ET_NEWDEVICE_LOST = 0x102; // subject is device id
	public static final int ET_DEVICE_POWERON = 0x103; // subject is device id	
	public static final int ET_DEVICE_LOST = 0x104; // subject is device id
	public static final int ET_DEVICE_JOINED = 0x105; // subject is device id
	public static final int ET_DEVICE_UNJOINED = 0x106; // subject is device id
	public static final int ET_DEVICE_SHUTDOWN = 0x107; // subject is device id
	public static final int ET_DEVICE_UPGRADE_STARTED = 0x108; // subject is device id
	public static final int ET_DEVICE_UPGRADE_SUCCEEDED = 0x109; // subject is device id
	public static final int ET_DEVICE_UPGRADE_FAILED = 0x10A; // subject is device id
	public static final int ET_DEVICE_SYNCED = 0x10B;// subject is device id
	public static final int ET_DEVICE_SHOUT = 0x10C; // subject is device id
	public static final int ET_DEVICE_BACK = 0x10D; // subject is device id	
	public static final int ET_DEVICE_POWEROFF = 0x10E; // subject is device id	
	public static final int ET_DEVICE_CLOSE_OLD_SOCKET = 0x10F; // subject is device id	
	public static final int ET_DEVICE_NAME_CHANGED = 0x110; // subject is device id
	public static final int ET_DEVICE_IP_CHANGED = 0x111; // subject is device id	
	public static final int ET_DEVICE_WORKMODE_CHANGED = 0x112; // subject is device id
	public static final int ET_DEVICE_PROPERTIES_CHANGED = 0x113; // subject is device id	
	public static final int ET_DEVICE_UPGRADING = 0x115;

	public static final int ET_TARGET_ADDED = 0x201; // subject is device id
	public static final int ET_TARGET_REMOVED = 0x202; // subject is device id
	public static final int ET_TARGET_MODIFIED = 0x203; // subject is device id
	public static final int ET_TARGET_GROUPS_CHANGED = 0x204; // subject is device id	
	public static final int ET_TARGET_PERMISSIONS_CHANGED = 0x205; // subject is device id	
	public static final int ET_TARGET_STATUS_CHANGED = 0x206; // subject is device id	
	public static final int ET_TARGET_DATA_INVALID = 0x207; // subject is device id only for disks

	public static final int ET_TGROUP_ADDED = 0x210; // subject is group id	
	public static final int ET_TGROUP_REMOVED = 0x211; // subject is group id		
	public static final int ET_TGROUP_MODIFIED = 0x212; // subject is group id	
	public static final int ET_TGROUP_MEMBERS_CHANGED = 0x214; // subject is group id	
	public static final int ET_TGROUP_PERMISSIONS_CHANGED = 0x215; // subject is group id	
	
	public static final int ET_OPER_LOGIN_STARTED = 0x401; // subject is user
	public static final int ET_OPER_LOGIN_SUCCEEDED = 0x402; // subject is user
	public static final int ET_OPER_LOGIN_FAILED = 0x403; // subject is user
	public static final int ET_OPER_LOGOUT = 0x404;  // subject is user
	public static final int ET_OPER_LOGIN_UNAUTHORIZED = 0x405; // subject is user
	public static final int ET_OPER_RX_CONNECT_STARTED = 0x410;  // subject is target id
	public static final int ET_OPER_RX_CONNECT_SUCCEEDED = 0x411;  // subject is target id
	public static final int ET_OPER_RX_CONNECT_PARTSUCCEEDED = 0x412;  // subject is target id
	public static final int ET_OPER_RX_CONNECT_FAILED = 0x413;  // subject is target id
	public static final int ET_OPER_RX_DISCONNECT = 0x414;  // subject is target id
	public static final int ET_OPER_PR_CONNECT_STARTED = 0x415;  // subject is target id
	public static final int ET_OPER_PR_CONNECT_SUCCEEDED = 0x416;  // subject is target id
	public static final int ET_OPER_PR_CONNECT_PARTSUCCEEDED = 0x417;  // subject is target id
	public static final int ET_OPER_PR_CONNECT_FAILED = 0x418;  // subject is target id
	public static final int ET_OPER_PR_DISCONNECT = 0x419;  // subject is target id
	public static final int ET_OPER_TX_CONNECT_INCOMING = 0x41a;  // subject is TX id
	public static final int ET_OPER_TX_CONNECT_SUCCEEDED = 0x41b;  // subject is TX id
	public static final int ET_OPER_TX_CONNECT_PARTSUCCEEDED = 0x41c;  // subject is TX id
	public static final int ET_OPER_TX_CONNECT_FAILED = 0x41d;  // subject is TX id	
	public static final int ET_OPER_SESSION_CREATED = 0x420; 
	public static final int ET_OPER_SESSION_CLOSED = 0x421; 
	public static final int ET_OPER_SESSION_KILLED = 0x422; 
	public static final int ET_OPER_SESSION_TIMEOUT = 0x423; 
	
	public static final int ET_PROFILE_ADDED = 0x801; // subject is profile id
	public static final int ET_PROFILE_REMOVED = 0x802; // subject is profile id
	public static final int ET_PROFILE_MODIFIED = 0x803; // subject is profile id	
	
	public static final int ET_MANAGER_UP = 0x1001; // subject is empty for all system event
	public static final int ET_MANAGER_SHUTDOWN = 0x1002; 
	public static final int ET_MANAGER_REBOOT = 0x1003; 
	public static final int ET_MANAGER_IP_CHANGED = 0x1004; 
	public static final int ET_MANAGER_PROPERTIES_CHANGED = 0x1005; 
	public static final int ET_MANAGER_UPGRADE_FILE_RECEIVED = 0x1006; 
	public static final int ET_MANAGER_UPGRADING_SUCCEEDED = 0x1007; 
	public static final int ET_MANAGER_UPGRADING_FAILED= 0x1008; 	
	public static final int ET_MANAGER_MESSAGE_BROADCAST = 0x1010; 
	public static final int ET_MANAGER_LOG = 0x1011; 
	public static final int ET_MANAGER_CLEARLOG = 0x1012; 	
	public static final int ET_MANAGER_BACKUP = 0x1013;
	public static final int ET_MANAGER_RESTORE = 0x1014;
	public static final int ET_MANAGER_RESTORE_FAILED = 0x1015;
	public static final int ET_MANAGER_NEW_CERTIFICATE = 0x1016;
	public static final int ET_MANAGER_IMPORT_CERTIFICATE = 0x1017;
	public static final int ET_MANAGER_RESTORE_CERTIFICATE = 0x1018;
	public static final int ET_MANAGER_UPLOAD_FIRMWARE = 0x1019;	
	/**
	 * These three are declared in descending order but still fall inside the 0x10xx manager range.
	 */
	public static final int ET_MANAGER_SEVERE_ERROR = 0x1099;
	public static final int ET_MANAGER_WARN_ERROR = 0x1098;
	public static final int ET_MANAGER_LICENSE_UPDATED = 0x1097;
	
	public static final int ET_USER_ADDED = 0x2001;  // subject is user id
	public static final int ET_USER_REMOVED = 0x2002;  // subject is user id
	public static final int ET_USER_MODIFIED = 0x2003;  // subject is user id
	public static final int ET_USER_NAME_CHANGED = 0x2004;  // subject is user id	
	public static final int ET_USER_PASSWORD_CHANGED = 0x2005;  // subject is user id	
	public static final int ET_USER_PROPERTIES_CHANGED = 0x2006;  // subject is user id	
	public static final int ET_USER_GROUPS_CHANGED = 0x2007;  // subject is user id	
	public static final int ET_USER_PERMISSIONS_CHANGED = 0x2008;  // subject is user id	
	public static final int ET_USER_PREFERENCES_CHANGED = 0x2009;  // subject is user id	
	public static final int ET_USER_SESSIONTIMEOUT_CHANGED= 0x200A;  // subject is user id	
	
	public static final int ET_UGROUP_ADDED = 0x2011; // subject is group id	
	public static final int ET_UGROUP_REMOVED = 0x2012; // subject is group id	
	public static final int ET_UGROUP_MODIFIED = 0x2013; // subject is group id	
	public static final int ET_UGROUP_MEMBERS_CHANGED = 0x2017; // subject is group id	
	public static final int ET_UGROUP_PERMISSIONS_CHANGED = 0x2018; // subject is group id		
	
	public static final int ET_CONFIG_SMTP_CHANGED = 0x4001;  // subject is the whole config file
	
	public static final int ET_CONFIG_SYSLOG_CHANGED = 0x4002;  
	
	public static final int ET_CONFIG_RADIUS_CHANGED = 0x4010;
	public static final int ET_CONFIG_LDAP_CHANGED = 0x4011;
	public static final int ET_CONFIG_TACACS_CHANGED = 0x4012;

	/**
	 * Levels are single bits so they can be OR-ed into a mask. EL_ALL sets every bit and equals -1
	 * as a signed int.
	 */
	public static final int EL_DEBUG=0x1;
	public static final int EL_INFO=0x2;
	public static final int EL_WARN=0x4;
	public static final int EL_ERROR=0x8;
	public static final int EL_ALL=0xFFFFFFFF;
	/**
	 * Only the field initialiser uses this. The constructor overwrites the level with
	 * EventAttribute.defaultSeverity for the event type.
	 */
	public static final int DEFAULT_SEVERITY=EL_INFO;
	
	/**
	 * newSevereError uses this as the user id. newWarnError passes null instead.
	 */
	public static final String DEFAULT_USER = "0";
	public static final String DEFAULT_USER_NAME = "";	
	
	private int _eventType;	
	private int _eventLevel=DEFAULT_SEVERITY;
	private String _userId=DEFAULT_USER;
	private String _sessionId = "";
	/**
	 * Set once in the constructor, and there is no setter.
	 */
	private Date _createTime;
	private String _subjectId;
	/**
	 * Stays null until setUsername is called, so convertForJSON can put null under "source".
	 */
	private String _userName;
	
	/**
	 * The level comes from the per-type default in EventAttribute, and the creation time is taken
	 * now.
	 */
	public KEEvent(int eventType, String subjectId) {
		_eventType = eventType;
		_eventLevel = EventAttribute.defaultSeverity(_eventType);
		_subjectId = subjectId;
		_createTime = new Date();
	}
	
	public int getEventType() {
		return _eventType;
	}

	/**
	 * Builds a LogInfo rather than a KEEvent: default user, no device, EL_ERROR, stamped now.
	 */
	public static LogInfo newSevereError(String message) {
		LogInfo logItem = new LogInfo(KEEvent.ET_MANAGER_SEVERE_ERROR,
				KEEvent.DEFAULT_USER, null, KEEvent.EL_ERROR, message,
				new Date());
		// A non-null name, even "", stops LogInfo.getUserName from deriving a name from the user
		// id.
		logItem.setUserName(KEEvent.DEFAULT_USER_NAME);
		return logItem;
	}

	/**
	 * Unlike newSevereError, the user id here is null rather than DEFAULT_USER.
	 */
	public static LogInfo newWarnError(String message) {
		LogInfo logItem = new LogInfo(KEEvent.ET_MANAGER_WARN_ERROR, null,
				null, KEEvent.EL_WARN, message, new Date());
		logItem.setUserName(KEEvent.DEFAULT_USER_NAME);
		return logItem;
	}
	
	public String getSubjectId() {
		return _subjectId;
	}
	
	public int getEventLevel() {
		return _eventLevel;
	}
	
	public void setEventLevel(int eventLevel) {
		_eventLevel = eventLevel;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public void setSessionId(String _sessionId) {
		this._sessionId = _sessionId;
	}

	public Date getCreateTime() {
		return _createTime;
	}

	public String getUserId() {
		return _userId;
	}

	public void setUserId(String _userId) {
		this._userId = _userId;
	}

	public void setUsername(String username) {
		_userName = username;
	}
	
	public String getUsername() {
		return _userName;
	}

	/**
	 * Keys are "et", "el", "source" (user name) and "subjectId". The user id, session id and
	 * create time are left out. Subclasses add their keys to this map, so it must be a fresh
	 * mutable map.
	 */
	public Map<String, Object> convertForJSON() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("et", _eventType);
		result.put("el", _eventLevel);
		result.put("source", _userName);
		result.put("subjectId", _subjectId);
		return result;
	}
	
	/**
	 * Kept out of JSON output. Returns null when the event type has no pattern; otherwise the
	 * subject id is the only format argument.
	 */
	@JsonIgnore
	public String getMessage() {
		String msgPattern = EventAttribute.logMessage(getEventType());
		if (msgPattern == null)
			return null;
		return String.format(msgPattern, getSubjectId());
	}

	@JsonIgnore
	public String getMessage(Object... args) {
		String msgPattern = EventAttribute.logMessage(getEventType());
		if (msgPattern == null)
			return null;		
		return String.format(msgPattern, args);
	}
	
	/**
	 * Only exact single levels map to text. Combined masks, EL_ALL or unknown values give "".
	 */
	@JsonIgnore
	public static String getEventLevelStr(int eventLevel) {
		switch (eventLevel){
			case EL_INFO:
				return "Information";
			case EL_WARN:
				return "Warning";
			case EL_ERROR:
				return "Error";
			case EL_DEBUG:
				return "Debug";
		}
		return "";
	}
	
}
