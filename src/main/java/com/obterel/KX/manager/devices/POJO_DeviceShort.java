/*
 * Reduced snapshot of a Device for listings, copying identity, mode, active address text, stream
 * mask, status, type, firmware and model name once at construction; later changes to the Device do
 * not show here. The mode reaches JSON only as modeFlag, because getMode is ignored.
 */
package com.obterel.KX.manager.devices;

import org.codehaus.jackson.annotate.JsonIgnore;

public class POJO_DeviceShort extends Entity {
	private int _mode;
	private String _ipaddr4;
	private int _enabledStreams;
	private boolean _managed;
	private int _status;
	private int _deviceType;
	private String _fwVersion;
	private String _modelName;
	
	/**
	 * dev.getActiveIPAddr() must be non-null, since its host address text is read directly.
	 */
	public POJO_DeviceShort(Device dev) {
		super(dev.getId(), dev.getName(), dev.getDescription());
		_mode = dev.getMode();
		_ipaddr4 = dev.getActiveIPAddr().getHostAddress();
		_enabledStreams = dev.getEnabledStreams();
		_status = dev.getStatus();
		_managed = dev.isManaged();
		_deviceType = dev.getDeviceType();
		_fwVersion = dev.getFwVersion();
		_modelName = dev.getModelName();
	}
	public int getStatus() {
		return _status;
	}
	public void setStatus(int _status) {
		this._status = _status;
	}
	public int getModeFlag() {
		return _mode;
	}
	public void setModeFlag(int _mode) {
		this._mode = _mode;
	}
	
	@JsonIgnore
	public int getMode() {
		return _mode;
	}
	public void setMode(int _mode) {
		this._mode = _mode;
	}
	public int getEnabledStreams() {
		return _enabledStreams;
	}
	public void setEnabledStreams(int _enabledStreams) {
		this._enabledStreams = _enabledStreams;
	}
	public String getIpaddr4() {
		return _ipaddr4;
	}
	public void setIpaddr4(String _ipaddr4) {
		this._ipaddr4 = _ipaddr4;
	}

	
	public boolean isManaged() {
		return _managed;
	}
	public void setManaged(boolean managed) {
		_managed = managed;
	}
	/**
	 * Same DT_MASK test as POJO_Device, applied to the type copied at construction.
	 */
	public boolean isReceiver() {
		return (_deviceType & Device.DT_MASK) == Device.DT_RX;
	}
	public String getFwVersion() {
		return _fwVersion;
	}
	
	public String getModelName() {
		return _modelName;
	}
	public void setModelName(String modelName) {
		this._modelName = modelName;
	}
	
}
