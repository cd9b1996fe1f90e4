/*
 * Defines numeric result codes with readable messages. Each constant carries an int value from 0
 * to 46, or -1 for UNIMPLEMENTED. getEC maps an int back to its constant, and getMessage looks the
 * constant up in a static map that is filled once during class initialization.
 */
package com.obterel.KX.manager.main;

import java.util.EnumMap;

public enum EC
{
	SUCCESS(0),
	FAIL(1),
	USER_DUPLICATES(2),
	USER_NOT_EXIST(3),
	NAME_DUPLICATES(4),
	USER_VALIDATION_FAILED(5),
	GROUP_NOT_EXIST(6),
	PASSWORD_NOT_MATCH(7),
	JSON_BUILD_FAIL(8),
	SESSION_INVALID(9),
	DEVICE_NOT_FOUND(10),
	CONNECT_NO_TARGET(11),
	BOUND_TARGET_NO_REMOVE(12),
	INPUT_MISSING_OR_INVALID(13),
	UNEXPECTED_FATAL_ERROR(14),
	BOUND_TARGET_IS_UNCHANGEABLE(15),
	NO_RESPONSE(16),
	REQUEST_TIMEOUT(17),
	INVALID_TARGET_DATA(18),
	TARGET_DOES_NOT_EXIST(19),
	TGROUP_DOES_NOT_EXIST(20),
	CREATE_TARGET_ERROR(21),
	NOT_AUTHORIZED(22),
	CANNOT_CHANGE_OTHER_PREFERENCES(23),
	DEVICE_IS_OFFLINE(24),
	NOT_ENOUGH_PARAMETERS(25),
	RESTART_APPLICATION_ERROR(26),
	SELF_SESSION_NOT_KILLED(27),
	RX_MUST_BE_MANAGED_DESKTOP(28),
	ADMINISTRATOR_RESERVED(29),
	NO_SUBJECT_PROVIDED(30),
	INVALID_FILE_VERSION(31),
	INVALID_FILE(32),
	NO_DEVICE_SELECTED_TO_UPGRADE(33),
	MANAGER_IN_MAITENANCE(34),
	INVALID_CERTIFICATE(35),
	CERTIFICATE_NOTMATCH(36),
	CERTIFICATE_EXPIRED(37),
	SEND_DATA_FAIL(38),
	CREATE_TGROUP_ERROR(39),
	PRESET_DOES_NOT_EXIST(40),
	PRESET_NO_MAPPING(41),
	PRESET_MATRIX_TOOMANYTARGETS(42),
	NOTHING_TO_DO(43),
	DEVICE_IN_UPGRADING(44),
	SOCKET_CLOSED(45),
	EXCEED_LIMIT(46),
	
	
	
	/**
	 * ordinal() differs from the value here (47 versus -1), so use getValue, not ordinal, for
	 * numeric codes.
	 */
	UNIMPLEMENTED(-1);

	/**
	 * The numeric code; getEC returns the first constant whose value matches, so values must stay
	 * distinct.
	 */
	private final int value;
	
	EC(int value)
	{
		this.value = value;
	}
	
	/**
	 * A constant with no map entry, such as NOTHING_TO_DO or DEVICE_NOT_FOUND, returns null.
	 */
	public String getMessage()
	{
		return _ecMap.get(this);
	}
	
	public int getValue()
	{
		return value;
	}
	
	/**
	 * Scans all constants in declaration order; e.g. 13 gives INPUT_MISSING_OR_INVALID, -1 gives
	 * UNIMPLEMENTED, and a value with no constant, such as 47, gives null, which callers must
	 * check.
	 */
	public static EC getEC(int value)
	{
		for (EC ec : EC.values())
		{
			if (ec.getValue()==value) return ec;
		}
		return null;
	}
	/**
	 * Java creates the enum constants before this field and the block below run in source order,
	 * so EC.class is usable here. The map is shared, so an entry put later changes getMessage for
	 * that constant everywhere.
	 */
	public static EnumMap<EC,String> _ecMap = new EnumMap<EC, String>(EC.class);
	/**
	 * Each put stores one message per constant; a later put for the same constant replaces the
	 * earlier text.
	 */
	static
	{
		_ecMap.put(EC.FAIL, "Failed");
		_ecMap.put(EC.SUCCESS, "Succeeded");
		_ecMap.put(EC.USER_DUPLICATES, "User duplicates.");
		_ecMap.put(EC.USER_NOT_EXIST, "User does not exist.");
		_ecMap.put(EC.NAME_DUPLICATES, "Name has already been used.");
		_ecMap.put(EC.USER_VALIDATION_FAILED, "Input data is invalid");
		_ecMap.put(EC.GROUP_NOT_EXIST, "Contain non-exist groups");
		_ecMap.put(EC.PASSWORD_NOT_MATCH, "Password does not match");
		_ecMap.put(EC.JSON_BUILD_FAIL, "Build JSON string failed.");
		_ecMap.put(EC.SESSION_INVALID, "Session invalid.");
		_ecMap.put(EC.UNIMPLEMENTED, "Unimplemented request.");
		_ecMap.put(EC.CONNECT_NO_TARGET, "No target specified to connect.");
		_ecMap.put(EC.BOUND_TARGET_NO_REMOVE, "Bound target cannot be removed.");
		_ecMap.put(EC.INPUT_MISSING_OR_INVALID, "Input missing or invalid.");
		_ecMap.put(EC.UNEXPECTED_FATAL_ERROR, "Unexpected fatal error.");
		_ecMap.put(EC.BOUND_TARGET_IS_UNCHANGEABLE, "Cannot change streams of a bound target.");
		_ecMap.put(EC.NO_RESPONSE, "No response.");
		_ecMap.put(EC.REQUEST_TIMEOUT, "Request timeout.");
		_ecMap.put(EC.INVALID_TARGET_DATA, "Invalid target data.");
		_ecMap.put(EC.TARGET_DOES_NOT_EXIST, "Target does not exist.");
		_ecMap.put(EC.TGROUP_DOES_NOT_EXIST, "Target group does not exist.");
		_ecMap.put(EC.CREATE_TARGET_ERROR, "Create target failed.");
		_ecMap.put(EC.NOT_AUTHORIZED, "Operation is not authorized.");
		_ecMap.put(EC.CANNOT_CHANGE_OTHER_PREFERENCES, "Modifying other's preferences is not allowed.");
		_ecMap.put(EC.DEVICE_IS_OFFLINE, "Device is offline.");
		_ecMap.put(EC.NOT_ENOUGH_PARAMETERS, "Not enough parameters to do the operation.");
		_ecMap.put(EC.RESTART_APPLICATION_ERROR, "Restart applicatin error.");
		_ecMap.put(EC.SELF_SESSION_NOT_KILLED, "Self session cannot be killed.");
		_ecMap.put(EC.RX_MUST_BE_MANAGED_DESKTOP, "Receiver is not in Desktop mode.");
		_ecMap.put(EC.NO_SUBJECT_PROVIDED, "No subject provided when generating new certificate.");
		_ecMap.put(EC.INVALID_FILE_VERSION, "Uploaded file version is not correct.");
		_ecMap.put(EC.INVALID_FILE, "Uploaded file is invalid.");
		_ecMap.put(EC.NO_DEVICE_SELECTED_TO_UPGRADE, "No device is selected to upgrade.");
		_ecMap.put(EC.INVALID_CERTIFICATE, "Invalid certificate file.");
		_ecMap.put(EC.CERTIFICATE_NOTMATCH, "Imported certificate does not match");
		_ecMap.put(EC.CERTIFICATE_EXPIRED, "Certificate expired.");
		_ecMap.put(EC.SEND_DATA_FAIL, "Send data to device failed.");
		_ecMap.put(EC.CREATE_TGROUP_ERROR, "Create or modify target group failed.");
		_ecMap.put(EC.PRESET_DOES_NOT_EXIST, "Preset does not exist.");
		_ecMap.put(EC.PRESET_NO_MAPPING, "No connection mapping in the preset.");
		_ecMap.put(EC.PRESET_MATRIX_TOOMANYTARGETS, "More than 1 target in matrix preset.");
		_ecMap.put(EC.DEVICE_IN_UPGRADING, "Device is in upgrading.");
		_ecMap.put(EC.SOCKET_CLOSED, "Socket closed.");
		_ecMap.put(EC.EXCEED_LIMIT, "Exceed limit.");
		
		_ecMap.put(EC.SUCCESS, "Succeeded");
	}
}
