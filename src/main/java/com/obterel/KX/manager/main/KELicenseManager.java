/*
 * Checks for a USB authentication key through the jcc library and keeps the licence details read
 * from it. A check writes the expected model name into the library's shared CC_def fields, probes
 * for the key, then reads and validates its data. On success it stores the serial, slave and node
 * counts and posts a LicenseEvent. If the first check in doStart fails, a timer repeats it every
 * second until the key validates, and errors are logged only when the code changes.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.events.ErrorLogger;
import com.obterel.KX.manager.events.LicenseEvent;

import java.util.Timer;
import java.util.TimerTask;

import jcc.AuthKeyInfo;
import jcc.CC_def;
import jcc.manager.CC1KJUsbKeyserv;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class KELicenseManager implements LicenseManager  {
	private static final Logger LOG = Log.getLogger(KELicenseManager.class);
	/**
	 * Codes down to -5 come straight from the key library; codes from -106 to -108 are produced by
	 * validateLicenseInfo.
	 */
	private static final int KEY_SUCCESS = 0;
	private static final int KEY_NOT_FOUND = -1;
	private static final int KEY_SERIAL_ERROR = -2;
	private static final int KEY_SECURITY_KEY_ERROR = -3;
	private static final int KEY_KEY_SERVICE_ERROR = -4;
	private static final int KEY_SECURITY_KEY_UNKNOWN_ERROR = -5;
	private static final int KEY_MODEL_NAME_UNMATCH = -106;
	private static final int KEY_NODE_NUMBER_ERROR = -107;
	private static final int KEY_SERIALNO_IS_EMPTY = -108;
	private static final String USB_MODELNAME = "KE-Auth-Key";
	/**
	 * Given in seconds and multiplied by 1000 for the Timer's millisecond arguments.
	 */
	private static final int CHECK_KEY_INTERVAL = 1;
	private boolean _keyExist = false;
	private String _keyModelName;
	private String _serialNo= null;
	private int _slavesNo;
	private int _nodeNo;
	private int _lastError = KEY_SUCCESS;

	public int getMaxDeviceNum() {
		return 0;
	}

	/**
	 * Returns at once when the key is present. Otherwise it polls until isValid turns true and
	 * then cancels its own timer.
	 */
	public void doStart(){
		int ret = checkLicenseKey();
		if(ret == KEY_SUCCESS){
			return;
		}

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				LOG.debug("Checking license key...");
				checkLicenseKey();
				if(isValid()){
					timer.cancel();
				}
			}
		} , CHECK_KEY_INTERVAL * 1000, CHECK_KEY_INTERVAL * 1000);
	}

	/**
	 * Logging is grouped by code: above -40 (such as -1) means no key was found, -41 to -99 gets a
	 * generic message with the code, and -100 or below selects a specific message. _lastError is
	 * also updated on success, so the sequence -1, -1 logs once but -1, 0, -1 logs twice.
	 */
	private int checkLicenseKey(){
		int ret = _checkLicenseKey();

		// Log only when the error code changes.
		if(ret != KEY_SUCCESS && ret != _lastError){
			if(ret > -40) {
				ErrorLogger.log(KELicenseManager.class, "Cannot find the KE authentication key.");
			}else if(ret > -100) {
				ErrorLogger.log(KELicenseManager.class, "ERROR: failed to process USB Auth Key!!!   Error code: {}.", ret);
			} else {
				switch(ret){
					case KEY_SERIALNO_IS_EMPTY:
						ErrorLogger.log(KELicenseManager.class, "Found License key: Serial number is empty.");
						break;
					case KEY_NODE_NUMBER_ERROR:
						ErrorLogger.log(KELicenseManager.class, "Found License key: Node number error.");
						break;
					case KEY_MODEL_NAME_UNMATCH:
						ErrorLogger.log(KELicenseManager.class, "Found License key: Model names don't match.");
						break;
					default:
						ErrorLogger.log(KELicenseManager.class, "Security key error. Check the security key and try again.");
						break;
				}

			}
		}

		_lastError = ret;
		return ret;
	}

	/**
	 * Copies the expected model name into the library's fixed MODEL_NAME buffer and zero-fills the
	 * rest. The name is cut short if the buffer is shorter than it.
	 */
	private int _checkLicenseKey(){
		int i;
		AuthKeyInfo newplicense;
		int lenmodelnm = USB_MODELNAME.length();
		CC_def.keyName = USB_MODELNAME;
		byte[] modelNameBytes = USB_MODELNAME.getBytes();

		for(i = 0; i < CC_def.MODEL_NAME.length; i++ ){
			CC_def.MODEL_NAME[i] = 0;
			if(i < lenmodelnm){
				CC_def.MODEL_NAME[i] = modelNameBytes[i];
			}
		}

		// Any nonzero probe result is returned unchanged as the error code.
		i = CC1KJUsbKeyserv.checkkey();
		if(i != 0){
			return i;
		}

		newplicense = new AuthKeyInfo();
		int ret_v = CC1KJUsbKeyserv.USBGetAuthKeyData(newplicense);

		if(ret_v < 0)
			return ret_v;

		return processLicenseInfo(newplicense);
	}

	/**
	 * Checks run in order: model name, then a non-blank serial, then a node count above zero. The
	 * first failing check decides the code.
	 */
	private int validateLicenseInfo(AuthKeyInfo newplicense){
		if(!newplicense.getModelnm().equals(USB_MODELNAME)){
			return KEY_MODEL_NAME_UNMATCH;
		}
		if(newplicense.getSerialNO().trim().isEmpty()){
			return KEY_SERIALNO_IS_EMPTY;
		}
		if(newplicense.getLicenseNodes() <= 0){
			return  KEY_NODE_NUMBER_ERROR;
		}

		return KEY_SUCCESS;
	}

	/**
	 * Fields change only after validation passes, so a failed read keeps the earlier values.
	 * Nothing here clears _keyExist, so it stays true after the first success.
	 */
	private int processLicenseInfo(AuthKeyInfo newplicense){
		int ret = validateLicenseInfo(newplicense);
		if(ret != KEY_SUCCESS){
			return ret;
		}

		_keyModelName = newplicense.getModelnm();
		_serialNo = newplicense.getSerialNO();
		_slavesNo = newplicense.getSlavenum();
		_nodeNo = newplicense.getLicenseNodes();
		_keyExist = true;

		LOG.info("Found License key:");
		LOG.info("    Model Name: " + _keyModelName);
		LOG.info("    Serial Number: " + _serialNo);
		LOG.info("    Slaves Number: " + _slavesNo);
		LOG.info("    Node Number: " + _nodeNo);
		Global.getEventManager().post(new LicenseEvent(getLicenseInfo()));
		return KEY_SUCCESS;
	}

	public void doClose(){
	}

	public boolean isValid(){
		return _keyExist ;
	}


	public String getKeyModelName(){return _keyModelName;}
	public String getSerialNo(){return _serialNo;}
	public int getSlavesNo(){return _slavesNo;}
	public int getNodeNo(){return _nodeNo;}

	/**
	 * Produces "serial;model;slaves;nodes", for example "S1;KE-Auth-Key;2;8", or an empty string
	 * before any key has been read.
	 */
	public String getLicenseInfo(){
		if(_serialNo != null) {
			return _serialNo + ";" + _keyModelName + ";" + _slavesNo + ";" + _nodeNo;
		}else{
			return  "";
		}
	}
}
