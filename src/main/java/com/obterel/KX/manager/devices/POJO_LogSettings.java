/*
 * Records whether logs go to each of two targets, plus each target's MAC or IP and port. equals
 * counts two settings as equal when their flags match and the details of each enabled target
 * match.
 */
package com.obterel.KX.manager.devices;

public class POJO_LogSettings {
private boolean _logToAtenSrvEn;
	
	private boolean _logToLogSrvEn;
	
	private String _atenLogSrvMac;
	
	private int _atenLogSrvPort;
	
	private String _logSrvIP;

	private int _logSrvPort;

/**
 * Copies all six fields; the strings are shared immutable values.
 */
public POJO_LogSettings(POJO_LogSettings src) {
	_logToAtenSrvEn = src._logToAtenSrvEn;
	_logToLogSrvEn = src._logToLogSrvEn;
	_atenLogSrvMac = src._atenLogSrvMac;
	_atenLogSrvPort = src._atenLogSrvPort;
	
	_logSrvIP  = src._logSrvIP;
	_logSrvPort = src._logSrvPort;
}

@Override
public boolean equals(Object other) {
	// The cast assumes other is a POJO_LogSettings. With both targets disabled, two settings with
	// different ports and addresses still compare equal, because details are checked only for
	// enabled targets.
	POJO_LogSettings old = (POJO_LogSettings)other;
	
	if (_logToAtenSrvEn != old._logToAtenSrvEn)
		return false;
	if (_logToLogSrvEn != old._logToLogSrvEn)
		return false;

	// server details only matter for the enabled targets
	if (_logToAtenSrvEn) {
		if(_atenLogSrvPort != old._atenLogSrvPort
			|| !_atenLogSrvMac.equals(old._atenLogSrvMac))
			return false;
	}

	if(_logToLogSrvEn) {
		if(_logSrvPort != old._logSrvPort
				|| !_logSrvIP.equals(old._logSrvIP))
		return false;
	}

	return true;
}

/**
 * Starts with both targets disabled, both ports 0 and both server strings null.
 */
public POJO_LogSettings(){
}
	
	public boolean isLogToAtenSrvEn() {
		return _logToAtenSrvEn;
	}

	public void setLogToAtenSrvEn(boolean logToAtenSrvEn) {
		this._logToAtenSrvEn = logToAtenSrvEn;
	}

	public boolean isLogToLogSrvEn() {
		return _logToLogSrvEn;
	}

	public void setLogToLogSrvEn(boolean logToLogSrvEn) {
		this._logToLogSrvEn = logToLogSrvEn;
	}

	public String getAtenLogSrvMac() {
		return _atenLogSrvMac;
	}

	public void setAtenLogSrvMac(String atenLogSrvMac) {
		this._atenLogSrvMac = atenLogSrvMac;
	}

	public int getAtenLogSrvPort() {
		return _atenLogSrvPort;
	}

	public void setAtenLogSrvPort(int atenLogSrvPort) {
		this._atenLogSrvPort = atenLogSrvPort;
	}

	public String getLogSrvIP() {
		return _logSrvIP;
	}

	public void setLogSrvIP(String logSrvIP) {
		this._logSrvIP = logSrvIP;
	}

	public int getLogSrvPort() {
		return _logSrvPort;
	}

	public void setLogSrvPort(int logSrvPort) {
		this._logSrvPort = logSrvPort;
	}
}
