/*
 * Numeric command identifiers kept as interface constants. KEBaseCommand implements this
 * interface, so every command class can use them without qualification. The comment headings group
 * them into login, heartbeat, system, connection, list and notification commands.
 */
package com.obterel.KX.manager.messages;

public interface COMMAND {
	/**
	 * This line has no public modifier, but interface fields are implicitly public static final,
	 * so it is as visible as the other constants.
	 */
	static final int PKT_SIZE = 1024;
	// Login
	public static final int CMD_LOGIN = 0x0300;
	public static final int CMD_LOGOUT = 0x0302;

	// Heartbeat
	public static final int CMD_HEARTBEAT = 0x0218;

	public static final int CMD_HANDSHAKE = 0x0200;

	// System
	public static final int CMD_GET_PROPERTIES = 0x0202;
	public static final int CMD_SET_PROPERTIES = 0x0214;

	public static final int CMD_REBOOT_DEVICE = 0x0230;
	public static final int CMD_UPGRADE_DEVICE = 0x0234;

	// Set Connections
	public static final int CMD_CONNECT_TARGET = 0x0238;    
	public static final int CMD_CONNECT_PRESET = 0x023a;    

	public static final int CMD_DISCONNECT_TARGET = 0x023e;
	public static final int CMD_DISCONNECT_PRESET = 0x0240;
	
	public static final int CMD_POWER_ON_SEEKING = 0x0102;
	// Get lists
	public static final int CMD_GET_AVAIL_TARGETS = 0x0306;
	public static final int CMD_GET_AVAIL_PRESETS = 0x0308;
	public static final int CMD_GET_TX_PERMISSIONS = 0x030a;
	public static final int CMD_SET_USER_PREFERENCES = 0x030c;

	// Notify
	public static final int CMD_SCAN_DEVICES = 0x0104;
	public static final int CMD_CONNECTION_START = 0x0106;
	public static final int CMD_CONNECTION_END = 0x0108;
	public static final int CMD_UPDATE_LOG = 0x010c;
	public static final int CMD_CONFIG_CHANGED = 0x010e;
	public static final int CMD_SESSION_EXPIRED = 0x0110;
	public static final int CMD_KECONFIG_CHANGED= 0x0114;
}
