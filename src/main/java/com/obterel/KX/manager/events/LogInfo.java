/*
 * One log record: type, severity, content, time, and the ids of the user and device it concerns.
 * The user and device objects are marked @JsonIgnore, so JSON carries their display names instead,
 * which are derived once and then kept.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.util.Utils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class LogInfo {
	private Date _time;
	private int _type;
	private String _userId;
	private String _userName;
	private User _user;
	private String _deviceId;
	private String _deviceName;
	private Device _device;
	private int _severity;
	private String _content;

	public LogInfo(int type, String userId, String deviceId, int severity, String content, Date time) {
		_type = type;
		_userId = userId;
		_deviceId = deviceId;
		_severity = severity;
		_content = content;
		_time = time;
	}

	public Date getTime() {
		return _time;
	}

	public void setTime(Date time) {
		_time = time;
	}

	@JsonIgnore
	public User getUser() {
		return _user;
	}

	@JsonIgnore
	public String getUserId() {
		return _userId;
	}

	/**
	 * Uses the user object's name when one is attached, otherwise derives a name from the id
	 * alone; generateDeviceName follows the same rule for devices.
	 */
	private String generateUserName() {
		if (_user != null) {
			return Utils.getName(_user.getName(), _userId);
		} else {
			return Utils.id2Name(_userId);
		}
	}

	private String generateDeviceName() {
		if (_device != null)
			return Utils.getName(_device.getName(), _deviceId);
		else
			return Utils.id2Name(_deviceId);
	}

	/**
	 * The name is filled only if still null, so a name set earlier with setUserName is never
	 * replaced by attaching the user; setDevice keeps the same rule for the device name.
	 */
	public void setUser(User user) {
		_user = user;
		if (_userName == null)
			_userName = generateUserName();
	}

	public void setDevice(Device device) {
		_device = device;
		if (_deviceName == null)
			_deviceName = generateDeviceName();
	}

	public void setUserId(String userId) {
		_userId = userId;
	}

	@JsonIgnore
	public String getDeviceId() {
		return _deviceId;
	}

	@JsonIgnore
	public Device getDevice() {
		return _device;
	}

	public void setDeviceId(String deviceId) {
		_deviceId = deviceId;
	}

	public int getSeverity() {
		return _severity;
	}

	public void setSeverity(int severity) {
		_severity = severity;
	}

	public String getContent() {
		return _content;
	}

	public void setContent(String content) {
		_content = content;
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		_type = type;
	}

	/**
	 * Computes the name lazily from the id, without the user object, when no name has been set
	 * yet; the result is kept for later calls.
	 */
	public String getUserName() {
		if (_userName == null) {
			_userName = Utils.id2Name(_userId);
		}
		return _userName;
	}

	public void setUserName(String username) {
		_userName = username;
	}

	/**
	 * Unlike getUserName this has no fallback: it stays null until setDevice or setDeviceName
	 * fills it.
	 */
	public String getDeviceName() {
		return _deviceName;
	}

	public void setDeviceName(String deviceName) {
		_deviceName = deviceName;
	}
}
