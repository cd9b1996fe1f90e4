/*
 * Models a receiver device: the remote TX addresses it uses per stream, its USB and video-mode
 * settings, and whether login is required. Each constructor except the copy constructor reads the
 * login requirement from the global settings. equalProperties and compare detect changes to these
 * fields on top of the base Device comparison. connectTarget and disconnectTarget send their
 * requests through command objects bound to the device's _peer connection.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messages.commands.CmdConnectTarget;
import com.obterel.KX.manager.messages.commands.CmdDisconnectTarget;
import com.obterel.KX.manager.util.Utils;

public class Receiver extends Device {
	public static final int AUTO_LOGIN_ENABLED = 0x01;
	/**
	 * Empty strings rather than null, so a receiver built without remote addresses still compares
	 * cleanly; the long constructor never sets _TxRSIP, so it keeps "".
	 */
	private String _TxVideoIP = "", _TxAudioIP = "", _TxUSBIP = "", _TxRSIP = "";
	private int _usbConnectionMode = 0;
	private int _RxVM = 0;
	private boolean _USBSecure;
	private boolean _loginRequired;
	
	public static final String[] rxProperties =
		new String[]
		{
			"TxVideoIP", "TxAudioIP", "TxUSBIP", "TxRSIP",
			"usbConnectionMode", "RxVM", "USBSecure"
		};
	
	/**
	 * The names a receiver accepts are its own seven properties followed by the generic device
	 * property names.
	 */
	public static final AllowedProperties allowedProperties =
		new AllowedProperties(Receiver.class, Utils.concatArray(rxProperties, Device.devPropertyNames) );
	
	public void setGlobalLoginRequired()
	{
		// Takes the current global setting at call time; later changes to that setting are not
		// picked up until this is called again.
		_loginRequired = Global.getGlobalSettings().isRxLoginRequired();
	}

  public Receiver(String id, String name, String description, String location, int mode, String address, int enabledStreams, String macAddress, String remoteVideoIp, String remoteAudioIp, String remoteUSBIp) {
  	super(id, name, description, location, DT_RX, mode, address, enabledStreams, macAddress);

    setTxVideoIP(remoteVideoIp);
    setTxAudioIP(remoteAudioIp);
    setTxUSBIP(remoteUSBIp);
    setGlobalLoginRequired();
  }

  public Receiver(String id, String name, String ipaddr) {
		super(id, name, ipaddr, DT_RX);
		setGlobalLoginRequired();
	}

	
	public Receiver(DeviceVerInfo ver) {
		super(ver);
		setGlobalLoginRequired();
	}
	
  // Perform a deep copy.
  public Receiver(Receiver src)
  {
		super(src);
		
		_TxVideoIP = src._TxVideoIP;
		_TxAudioIP = src._TxAudioIP;
		_TxUSBIP = src._TxUSBIP;
		_TxRSIP = src._TxRSIP;
		_loginRequired = src._loginRequired;	// copied from global.
		
		_RxVM = src._RxVM;
		_USBSecure = src._USBSecure;
		
		_usbConnectionMode = src._usbConnectionMode;
		
		_loginRequired =src._loginRequired;
  }
  
  public boolean equalProperties(Receiver old)
  {
  	// Compares only the receiver-specific fields; the address strings go through Utils.equals
  	// rather than the == used for the primitives.
  	if (_loginRequired != old._loginRequired ||
  			_RxVM != old._RxVM ||
  			_USBSecure != old._USBSecure ||
  			_usbConnectionMode != old._usbConnectionMode ||
  			!Utils.equals(this._TxVideoIP, old._TxVideoIP) ||
  			!Utils.equals(this._TxAudioIP, old._TxAudioIP) ||
  			!Utils.equals(this._TxUSBIP, old._TxUSBIP) ||
  			!Utils.equals(this._TxRSIP, old._TxRSIP))
  	{
  		return false;
  	}
  	else
  	{
  		return true;
  	}
  }
  
  public int compare(Receiver old)
  {
  	// The cast selects the inherited POJO_Device overload; without it this call would resolve back
  	// to this method and recurse forever.
  	int changeFlag = compare((POJO_Device)old);
  	if (!equalProperties(old))
  		changeFlag |= CHANGE_OTHERS;
  	return changeFlag;
  }
  
  public EC connectTarget(String connid, Target tgt, byte connMode, byte streams, String sessionid)
  {
  	// A fresh command is built on this device's _peer for each request, and its error code is
  	// returned unchanged.
  	return (new CmdConnectTarget(_peer)).request(connid, tgt, connMode, streams, sessionid);
  }

  public EC disconnectTarget(Target tgt, byte streams, String sessionid)
  {
  	return (new CmdDisconnectTarget(_peer)).request(tgt, streams, sessionid);
  }	
  
	////////////////////////////////////////////////////
	// Getters and setters.
	////////////////////////////////////////////////////	
	public String getTxVideoIP() {
		return _TxVideoIP;
	}
	public void setTxVideoIP(String txVideoIP) {
		_TxVideoIP = txVideoIP;
	}
	public String getTxAudioIP() {
		return _TxAudioIP;
	}
	public void setTxAudioIP(String txAudioIP) {
		_TxAudioIP = txAudioIP;
	}
	public String getTxUSBIP() {
		return _TxUSBIP;
	}
	public void setTxUSBIP(String txUSBIP) {
		_TxUSBIP = txUSBIP;
	}
	public String getTxRSIP() {
		return _TxRSIP;
	}
	public void setTxRSIP(String txRSIP) {
		_TxRSIP = txRSIP;
	}
	

	public int getUsbConnectionMode() {
		return _usbConnectionMode;
	}
	public void setUsbConnectionMode(int usbConnectionMode) {
		_usbConnectionMode = usbConnectionMode;
	}
	public int getRxVM() {
		return _RxVM;
	}
	public void setRxVM(int rxVM) {
		_RxVM = rxVM;
	}

	public boolean isLoginRequired() {
		return _loginRequired;
	}
	public void setLoginRequired(boolean loginRequired) {
		_loginRequired = loginRequired;
	}
	public boolean isUSBSecure() {
		return _USBSecure;
	}
	public void setUSBSecure(boolean USBSecure) {
		_USBSecure = USBSecure;
	}
}
