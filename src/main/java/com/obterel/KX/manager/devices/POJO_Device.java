/*
 * Holds the full state of one managed device as a plain data object: identity, type, network
 * settings, serial port, log targets, stream flags and status. Constructors build it from raw
 * identifiers, discovered version info or another instance. updateDeviceVer refreshes identity
 * fields from a DeviceVerInfo, and compare reports which of a few properties differ between two
 * snapshots as a bit mask of Device.CHANGE_ flags. Many accessors forward to the nested
 * POJO_IPSettings, POJO_LogSettings, Streams and RS232Settings objects, so those objects must
 * exist before the forwarding methods are used.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.util.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class POJO_Device extends Entity {
	private int _deviceType;
	/**
	 * Cached result of composeModelName; null until first composed, and not carried over by the
	 * copy constructor.
	 */
	private String _modelName;
	private int _mode;
	private POJO_IPSettings _address;
	/**
	 * Address the device is currently reachable at, kept apart from the configured address held in
	 * _address; null when resolution fails.
	 */
	private InetAddress _activeIPAddr;
	private RS232Settings _rs232 = new RS232Settings();
	private boolean _resetDefaultFlag;
	private Streams _enabledStreams;
	private String _location;
	private boolean _PasswdEnFlag;
	private String _Password;
	private POJO_LogSettings _logSettings;
	/**
	 * Raw MAC bytes; a copy made by the copy constructor refers to the same array.
	 */
	private byte[] _macAddress;
	private String _FPGAVersion;
	private String _fwVersion;
	private String _serialNumber = "";
	private String _releaseTime = "";
	
	private String _managerIP;
	private int _managerPort;
	private boolean _managed;
	
	private Date _lastPowerOn;
	private int _status;
	/**
	 * Previous value of _status, shifted in by setStatus.
	 */
	private int _oldStatus;
	private boolean _beeper;
	
	/**
	 * Copies src field by field; nested settings, the active address and the power-on date get new
	 * objects, while the MAC byte array is the same array as in src. _modelName stays null and is
	 * recomposed by getModelName on first use.
	 */
	public POJO_Device(POJO_Device src) {
		super(src);
		_deviceType = src._deviceType;
		_mode = src._mode;
		_address = src._address == null ? null : new POJO_IPSettings(src._address);
		_activeIPAddr = Utils.cloneInetAddress(src._activeIPAddr);
		_rs232 = new RS232Settings(src._rs232);
		_resetDefaultFlag = src._resetDefaultFlag;
		_enabledStreams = src._enabledStreams ==null ? null : new Streams(src._enabledStreams.getStreams());
		_location = src._location;
		_PasswdEnFlag = src._PasswdEnFlag;
		_Password = src._Password;
		_logSettings = src._logSettings==null ? null :  new POJO_LogSettings(src._logSettings);
		_macAddress = src._macAddress;
		_FPGAVersion = src._FPGAVersion;
		_fwVersion = src._fwVersion;
		_serialNumber = src._serialNumber;
		_releaseTime = src._releaseTime;
		_managerIP = src._managerIP;
		_managerPort = src._managerPort;
		_managed = src._managed;
		_lastPowerOn = src._lastPowerOn ==null ? null : new Date(src._lastPowerOn.getTime());
		_status = src._status;
		_oldStatus = src._oldStatus;
		_beeper = src._beeper;
	}

	/**
	 * Every other non-copy constructor chains to this one, which starts the stream mask at 0 and
	 * creates default IP and log settings that the forwarding accessors rely on.
	 */
	public POJO_Device(String id, String name, String description) {
		super(id, name, description);
		setEnabledStreams(0);
		setAddress(new POJO_IPSettings());
		setLogSettings(new POJO_LogSettings());
	}
	
	/**
	 * address may be a literal or a host name; if it cannot be resolved, the stack trace is
	 * printed and the active address stays null. The type is stored directly, so getModelName
	 * composes the model name lazily.
	 */
	public POJO_Device(String id, String name, String address, int type, int status) {
		this(id, name, "");
		
		try {
			_activeIPAddr = InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			_activeIPAddr = null;
		}
		_deviceType = type;
		_status = status;
	}
	
	/**
	 * An unresolvable ipAddr only prints a stack trace and leaves the active address unset; the
	 * MAC is parsed from text by Utils.macStr2Hex, and the device starts unmanaged.
	 */
	public POJO_Device(String guid, String name,
			String description, 
			String location,
			int deviceType,
			int modeFlag,
			String ipAddr,
			int enabledStreams,
			String macAddress) {
		
		this(guid, name, description);
		setLocation(location);
		setMode(modeFlag);
		try {
			setActiveIPAddr(InetAddress.getByName(ipAddr));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		setDeviceType(deviceType);
		setEnabledStreams(enabledStreams);
		setMacAddress(macAddress);
		_managed = false;
	}
	
	/**
	 * The id is the hex text of ver.devId and the MAC is its first six bytes; Arrays.copyOf pads
	 * with zero bytes when devId is shorter, so a 4-byte id yields a 6-byte MAC ending in two
	 * zeros.
	 */
	public POJO_Device(DeviceVerInfo ver, int status) {
		this(Utils.hexToString(ver.devId), ver.devName, "");
		updateDeviceVer(ver);
		_status = status;
		setMacAddress(Arrays.copyOf(ver.devId, 6));
	}

	// returns a bit mask of the properties that differ from old
	public int compare(POJO_Device old) {
		// Only name, active IP, mode, streams, manager address and description are checked;
		// location, RS-232, log and password settings never set a bit. A rename plus a mode change
		// returns CHANGE_NAME | CHANGE_MODE.
		int changeFlag = 0;
		
		// name
		if(!Utils.equals(old.getName(), getName())) {
			changeFlag |= Device.CHANGE_NAME;
		}
		
		// active IP address
		if (!Utils.equals(old._activeIPAddr, _activeIPAddr)) {
			changeFlag |= Device.CHANGE_ACTIVEIP;
		}
		
		// mode
		if (old._mode != _mode) {
			changeFlag |= Device.CHANGE_MODE;
		}
		
		// enabled streams
		if(!Utils.equals(_enabledStreams, old._enabledStreams)) {
			changeFlag |= Device.CHANGE_STREAMS;
		}
		
		// manager address, only compared when both are in mode 1
		if(old._mode == Device.DESKTOP_MODE
			&& _mode == Device.DESKTOP_MODE) {
			// Moving into or out of DESKTOP_MODE reports only CHANGE_MODE, because the manager
			// address is skipped unless both snapshots are in that mode.
			if (old._managerPort != _managerPort
					|| !Utils.equals(old._managerIP, _managerIP)) {
				changeFlag |= Device.CHANGE_MANAGER;
			}
		}
		
		// description
		if (!Utils.equals(getDescription(), old.getDescription())) {
			changeFlag |= Device.CHANGE_OTHERS;
		}
		return changeFlag;
	}

	/**
	 * Refreshes type, name, active address and both version strings from discovered data;
	 * setDeviceType also recomposes the cached model name. InetAddress.getByAddress accepts 4 or
	 * 16 bytes, so any other length of ver.ipAddr leaves the active address null.
	 */
	public void updateDeviceVer(DeviceVerInfo ver) {
		setDeviceType(ver.devType);
		
		setName(ver.devName);
		
		try {
			_activeIPAddr = InetAddress.getByAddress(ver.ipAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			_activeIPAddr = null;
		}
		
		setFwVersion(Utils.version2String(ver.fwVersion));
		// The hardware version from DeviceVerInfo is stored as the FPGA version.
		setFPGAVersion(Utils.version2String(ver.hwVersion));
	}
	
	public Date getLastPowerOn() {
		return _lastPowerOn;
	}

	public void setLastPowerOn(Date _lastPowerOn) {
		this._lastPowerOn = _lastPowerOn;
	}

	public int getStatus() {
		return _status;
	}
	
	protected int getOldStatus() {
		return _oldStatus;
	}

	/**
	 * The current value moves into _oldStatus first, so a subclass can compare getOldStatus with
	 * getStatus after an update; setting the same value twice makes the two equal.
	 */
	public void setStatus(int status) {
		_oldStatus = _status;
		_status = status;
	}
	
	public int getMode() {
		return _mode;
	}
	
	protected void setMode(int _mode) {
		this._mode = _mode;
	}
	
	public POJO_IPSettings getAddress() {
		return _address;
	}

	protected void setAddress(POJO_IPSettings _address) {
		this._address = _address;
	}

	public int getEnabledStreams() {
		return _enabledStreams.getStreams();
	}

	/**
	 * The cast keeps only the low 8 bits before wrapping them in a new Streams, so 0x1FF is stored
	 * as (byte)0xFF.
	 */
	protected void setEnabledStreams(int _enabledStreams) {
		this._enabledStreams = new Streams((byte)_enabledStreams);
	}

	/**
	 * Kept out of JSON; getMacAddressStr supplies the text form instead.
	 */
	@JsonIgnore
	public byte[] getMacAddress() {
		return _macAddress;
	}
	
	public String getMacAddressStr() {
		return Utils.macHex2Str(getMacAddress());
	}

	protected void setMacAddress(byte[] _macAddress) {
		this._macAddress = _macAddress;
	}
	
	protected void setMacAddress(String macStr) {
		setMacAddress(Utils.macStr2Hex(macStr));
	}
	
	public String getManagerIP() {
		return _managerIP;
	}

	public void setManagerIP(String managerIP) {
		_managerIP = managerIP;
	}

	public int getManagerPort() {
		return _managerPort;
	}

	public void setManagerPort(int managerPort) {
		_managerPort = managerPort;
	}

	public String getFPGAVersion() {
		return _FPGAVersion;
	}

	protected void setFPGAVersion(String _FPGAVersion) {
		this._FPGAVersion = _FPGAVersion;
	}

	public String getFwVersion() {
		return _fwVersion;
	}

	protected void setFwVersion(String _firmwareVersion) {
		this._fwVersion = _firmwareVersion;
	}

	public boolean isManaged() {
		return _managed;
	}

	public void setManaged(boolean managed) {
		_managed = managed;
	}

	public InetAddress getActiveIPAddr() {
		return _activeIPAddr;
	}

	public void setActiveIPAddr(InetAddress _activeIPAddr) {
		this._activeIPAddr = _activeIPAddr;
	}

	public int getDeviceType() {
		return _deviceType;
	}

	@JsonIgnore
	public boolean isTransmitter() {
		// isTransmitter and isReceiver both test the DT_MASK bits, so a type that matches neither
		// DT_TX nor DT_RX is neither.
		return (_deviceType & Device.DT_MASK) == Device.DT_TX;
	}

	@JsonIgnore
	public int getModelIndex(){
		return (_deviceType & Device.MODEL_MASK);
	}
	
	/**
	 * Builds "KE", then the DT_MODELNAMES entry picked by the model bits, then "R" for receivers
	 * or "T" for any other type, and caches the result.
	 */
	private String composeModelName() {
		_modelName = "KE" + Device.DT_MODELNAMES[getModelIndex()] + (isReceiver() ? "R" : "T");
		return _modelName;
	}
	
	public String getModelName() {
		// Composes on first call when the cache is empty, as after the copy constructor or the
		// constructors that set _deviceType directly.
		return _modelName==null ? composeModelName() : _modelName;
	}
	
	public boolean isReceiver() {
		return (_deviceType & Device.DT_MASK) == Device.DT_RX;
	}

	/**
	 * Recomposing here keeps the cached model name in step with the new type.
	 */
	public void setDeviceType(int deviceType) {
		_deviceType = deviceType;
		composeModelName();
	}
	
	public boolean isResetDefaultFlag() {
		return _resetDefaultFlag;
	}
	public void setResetDefaultFlag(boolean resetDefaultFlag) {
		_resetDefaultFlag = resetDefaultFlag;
	}
	
	public POJO_LogSettings getLogSettings() {
		return _logSettings;
	}
	
	public void setLogSettings(POJO_LogSettings logsettings) {
		_logSettings = logsettings;
	}

	/**
	 * These forwarders read and write the nested _address object, so a device copied from one
	 * whose address was null cannot use them.
	 */
	@JsonIgnore
	public int isIpInstallerFlag() {
		return getAddress().getIpInstallerFlag();
	}

	public void setIpInstallerFlag(int ipInstallerFlag) {
		getAddress().setIpInstallerFlag(ipInstallerFlag);
	}

	@JsonIgnore
	public boolean isDhcpFlag() {
		return getAddress().isDhcpFlag();
	}

	public void setDhcpFlag(boolean dhcpFlag) {
		getAddress().setDhcpFlag(dhcpFlag);
	}

	@JsonIgnore
	public String getIpAddr() {
		return getAddress().getIpAddr();
	}

	@JsonIgnore
	public byte[] getIpAddrBytes() {
		// Needs a non-null active address.
		return getActiveIPAddr().getAddress();
	}
	
	public void setIpAddr(String ipAddr) {
		getAddress().setIpAddr(ipAddr);
	}

	@JsonIgnore
	public String getNetmask() {
		return getAddress().getNetmask();
	}

	public void setNetmask(String netmask) {
		getAddress().setNetmask(netmask);
	}

	@JsonIgnore
	public String getGw() {
		return getAddress().getGw();
	}

	public void setGw(String gw) {
		getAddress().setGw(gw);
	}
	
	@JsonIgnore
	public boolean isDnsFlag() {
		return getAddress().isDnsFlag();
	}
	
	public void setDnsFlag(boolean dnsFlag) {
		getAddress().setDnsFlag(dnsFlag);
	}
	
	@JsonIgnore
	public String getDns1() {
		return getAddress().getDns1();
	}
	
	public void setDns1(String dns1) {
		getAddress().setDns1(dns1);
	}
	
	@JsonIgnore
	public String getDns2() {
		return getAddress().getDns2();
	}
	
	public void setDns2(String dns2) {
		getAddress().setDns2(dns2);
	}
	@JsonIgnore
	public boolean isLogToAtenSrvEn() {
		return getLogSettings().isLogToAtenSrvEn();
	}
	
	public void setLogToAtenSrvEn(boolean logToAtenSrvEn) {
		getLogSettings().setLogToAtenSrvEn(logToAtenSrvEn);
	}
	
	@JsonIgnore
	public boolean isLogToLogSrvEn() {
		return getLogSettings().isLogToLogSrvEn();
	}
	
	public void setLogToLogSrvEn(boolean logToLogSrvEn) {
		getLogSettings().setLogToLogSrvEn(logToLogSrvEn);
	}

	@JsonIgnore
	public String getAtenLogSrvMac() {
		return getLogSettings().getAtenLogSrvMac();
	}
	
	public void setAtenLogSrvMac(String atenLogSrvMac) {
		getLogSettings().setAtenLogSrvMac(atenLogSrvMac);
	}
	
	@JsonIgnore
	public int getAtenLogSrvPort() {
		return getLogSettings().getAtenLogSrvPort();
	}
	
	public void setAtenLogSrvPort(int atenLogSrvPort) {
		getLogSettings().setAtenLogSrvPort(atenLogSrvPort);
	}
	
	@JsonIgnore
	public String getLogSrvIP() {
		return getLogSettings().getLogSrvIP();
	}
	
	public void setLogSrvIP(String logSrvIP) {
		getLogSettings().setLogSrvIP(logSrvIP);
	}
	
	@JsonIgnore
	public int getLogSrvPort() {
		return getLogSettings().getLogSrvPort();
	}
	
	public void setLogSrvPort(int logSrvPort) {
		getLogSettings().setLogSrvPort(logSrvPort);
	}
	/**
	 * Public alias of the protected mode accessors, exposing the mode as modeFlag.
	 */
	public int getModeFlag() {
		return getMode();
	}

	public void setModeFlag(int modeFlag) {
		setMode(modeFlag);
	}

	public boolean isPasswdEnFlag() {
		return _PasswdEnFlag;
	}

	public void setPasswdEnFlag(boolean passwdEnFlag) {
		_PasswdEnFlag = passwdEnFlag;
	}

	public String getPassword() {
		return _Password;
	}

	public void setPassword(String password) {
		_Password = password;
	}

	public boolean isVideoEnFlag() {
		// The stream flag accessors delegate to the Streams wrapper in _enabledStreams.
		return _enabledStreams.isVideoEnFlag();
	}

	public void setVideoEnFlag(boolean videoEnFlag) {
		_enabledStreams.setVideoEnFlag(videoEnFlag);
	}

	public boolean isAudioEnFlag() {
		return _enabledStreams.isAudioEnFlag();
	}

	public void setAudioEnFlag(boolean audioEnFlag) {
		_enabledStreams.setAudioEnFlag(audioEnFlag);
	}

	public boolean isUSBEnFlag() {
		return _enabledStreams.isUSBEnFlag();
	}

	public void setUSBEnFlag(boolean USBEnFlag) {
		_enabledStreams.setUSBEnFlag(USBEnFlag);
	}

	public boolean isRSEnFlag() {
		return _enabledStreams.isRSEnFlag();
	}

	public void setRSEnFlag(boolean RsEnFlag) {
		_enabledStreams.setRSEnFlag(RsEnFlag);
	}

	public String getLocation() {
		return _location;
	}

	public void setLocation(String location) {
		_location = location;
	}

	public RS232Settings getRs232() {
		return _rs232;
	}

	public void setRs232(RS232Settings rs232) {
		_rs232 = rs232;
	}


	/**
	 * These flattened serial-port accessors write the fields of the shared RS232Settings object
	 * directly and are kept out of JSON, which carries the values through getRs232 instead.
	 */
	@JsonIgnore
	public int getBaudRate() {
		return getRs232().BaudRate;
	}

	@JsonIgnore
	public void setBaudRate(int baudRate) {
		getRs232().BaudRate = baudRate;
	}

	@JsonIgnore
	public int getDataBit() {
		return getRs232().DataBit;
	}

	@JsonIgnore
	public void setDataBit(int dataBit) {
		getRs232().DataBit = dataBit;
	}

	@JsonIgnore
	public int getParity() {
		return getRs232().Parity;
	}

	@JsonIgnore
	public void setParity(int parity) {
		getRs232().Parity = parity;
	}

	@JsonIgnore
	public int getStopBit() {
		return getRs232().StopBit;
	}

	@JsonIgnore
	public void setStopBit(int stopBit) {
		getRs232().StopBit = stopBit;
	}

	@JsonIgnore
	public int getFlowCtrl() {
		return getRs232().FlowCtrl;
	}

	@JsonIgnore
	public void setFlowCtrl(int flowCtrl) {
		getRs232().FlowCtrl = flowCtrl;
	}

	public String getSerialNumber() {
		return _serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this._serialNumber = serialNumber;
	}

	public boolean isBeeper() {
		return _beeper;
	}

	public void setBeeper(boolean beeper) {
		this._beeper = beeper;
	}

	public String getReleaseTime() {
		return _releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this._releaseTime = releaseTime;
	}
	
	
}
