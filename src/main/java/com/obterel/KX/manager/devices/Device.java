/*
 * Models a networked device whose state lives in a status bit field and is driven by network
 * events and property reads. onNetEvent maps connection events to transitState, which moves the
 * status between unreachable, uninitialized, ready and upgrading and posts events through the
 * event and device managers. A ping reply in the uninitialized state starts
 * asyncReadPropertiesFromDevice, whose callback snapshots the old state, applies the new
 * properties, marks the device synced, reports config changes and calls runOnce while the run-once
 * flag is unset. A firmware upgrade holds one UpgradeStatus per device, created under the object
 * lock, updated by progress calls and cleared by setUpgradeDone. Commands travel over the _peer
 * connection, which changePeer replaces.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.UpgradeProgressEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppConnection;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.NETEVENT;
import com.obterel.KX.manager.messagequeue.NetConnectable;
import com.obterel.KX.manager.messages.commands.CmdGetProperties;
import com.obterel.KX.manager.messages.commands.CmdKEConfigChanged;
import com.obterel.KX.manager.messages.commands.CmdRebootDevice;
import com.obterel.KX.manager.messages.commands.CmdSessionExpired;
import com.obterel.KX.manager.messages.commands.CmdSetProperties;
import com.obterel.KX.manager.messages.commands.CmdUpgrade;
import com.obterel.KX.manager.serviceInterface.Properties;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.util.FWFile;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public abstract class Device extends POJO_Device implements NetConnectable
{
	private final static Logger LOG = Log.getLogger(Device.class); 
	
	public static final int POWER = 0X06;
	public static final int INIT = 0X07;
	/**
	 * Same value as STATUS_POWER_BIT (1 << 6); setPowerOn and isPowerOn use this one.
	 */
	public static final int POWER_BIT = 0x40;
	
	public static final int EXTENDER_MODE = 0;
	public static final int DESKTOP_MODE = 1;
	
	/**
	 * DT_MASK keeps the high byte of a type code, which holds DT_TX, DT_RX or a manager code; for
	 * example 0x301 & DT_MASK gives 0x300.
	 */
	public static final int DT_MASK = 0xff00;
	public static final int DT_TX = 0x100;
	public static final int DT_RX = 0x200;
	public static final int DT_Manager = 0x300;
	public static final int DT_ManagerLite = 0x301;

	/**
	 * Masking with MODEL_MASK gives 0 to 3, and each of those indexes has an entry in
	 * DT_MODELNAMES.
	 */
	public static final int MODEL_MASK = 0x3;
	public static final int DT_6900 = 0;
	public static final int DT_6940 = 1;
	public static final String[] DT_MODELNAMES = {"6900", "6940", "69XX", "69XX"};
	
	/**
	 * Idle time in milliseconds given to the connection while an upgrade runs (see
	 * ET_DEVICE_UPGRADE_STARTED in transitState).
	 */
	private static final int MAX_UPGRADE_HEARTBEAT_LATENCY_TIME = 10000;	//10 seconds
	

	/**
	 * Link states; the (id, name, address, type) constructor starts at LK_NOTLINKED.
	 */
	public static final int LK_NOTLINKED = 0;
	public static final int LK_HANDSHAKED = 1;
	public static final int LK_LINKED = 2;
	
	public static final int STATUS_CONNECTED_VIDEO_BIT = (1 << 1);
	public static final int STATUS_CONNECTED_AUDIO_BIT = (1 << 2);
	public static final int STATUS_CONNECTED_SERIAL_BIT = (1 << 4);
	public static final int STATUS_CONNECTED_USB_BIT = (1 << 3);
	public static final int STATUS_CONNECTED_VIDEO2_BIT = (1 << 5);
	public static final int STATUS_POWER_BIT = (1 << 6);
	public static final int STATUS_INIT_BIT = (1 << 7);
	public static final int STATUS_CONNECTED = (1 << 17);
	
	public static final int STATUS_CONNECTING_KM_BIT = (1 << 8);
	public static final int STATUS_CONNECTING_VIDEO_BIT = (1 << 9);
	public static final int STATUS_CONNECTING_AUDIO_BIT = (1 << 10);
	public static final int STATUS_CONNECTING_SERIAL_BIT = (1 << 12);
	public static final int STATUS_CONNECTING_USB_BIT = (1 << 11);
	public static final int STATUS_CONNECTING_VIDEO2_BIT = (1 << 13);
	
	/**
	 * The WAITING bits use the same bit positions as the CONNECTING bits above.
	 */
	public static final int STATUS_WAITING_KM_BIT = (1 << 8);
	public static final int STATUS_WAITING_VIDEO_BIT = (1 << 9);
	public static final int STATUS_WAITING_AUDIO_BIT = (1 << 10);
	public static final int STATUS_WAITING_SERIAL_BIT = (1 << 12);
	public static final int STATUS_WAITING_USB_BIT = (1 << 11);
	public static final int STATUS_WAITING_VIDEO2_BIT = (1 << 13);
	
	/**
	 * Whole-status values that transitState compares with ==: UNINITIALIZED is the power bit
	 * alone, READY is power plus init (0x40 | 0x80), and UPGRADING is the power bit plus the sign
	 * bit. A status with any extra bit set matches none of them.
	 */
	public static final int STATUS_UNREACHABLE = 0;
	public static final int STATUS_UNINITIALIZED = 0x40;
	public static final int STATUS_READY = 0xc0;
	public static final int STATUS_UPGRADING = 0x80000040;
	
	/**
	 * Separate bits that compare() and the properties callback OR into one change mask for
	 * DeviceManager.checkConfigChange.
	 */
	public static final int CHANGE_NONE = 0;
	public static final int CHANGE_NAME = 1;
	public static final int CHANGE_ACTIVEIP = 2;
	public static final int CHANGE_IPSETTING = 4;
	public static final int CHANGE_MODE = 8;
	public static final int CHANGE_STREAMS = 16;
	public static final int CHANGE_MANAGER = 32;
	public static final int CHANGE_LOGSETTINGS = 64;
	public static final int CHANGE_ALLOWEDCONNECTIONS = 128;
	public static final int CHANGE_OTHERS = 0x40000000;
	
	/**
	 * Phases stored in UpgradeStatus.phase. setUpgradeTransferProgress accepts progress only in
	 * the first two.
	 */
	public static final int UPGRADE_NOT_STARTED = 0x0;
	public static final int UPGRADE_TRANSFERING = 0x1;
	public static final int UPGRADE_BURNING = 0x2;
	public static final int UPGRADE_REBOOT = 0x3;
	public static final int UPGRADE_COMPLETED = 0x4;
	
	private String _sessionId = null;
	/**
	 * Non-null while an upgrade job is active. It is set under the object lock in upgradeFirmware
	 * and cleared by setUpgradeDone. While it is set, further upgrade requests return
	 * DEVICE_IN_UPGRADING.
	 */
	private UpgradeStatus _upgradeStatus = null;
	/**
	 * Cleared by every constructor. The properties callback saves to the DB when this is set and
	 * no change flag was found.
	 */
	private boolean _dirty = false;
	private boolean _runOnceCompleted = false;
	private long _lastManagerCommand = 0;
	/**
	 * Time in milliseconds of the last properties request. Both the sync and async reads update
	 * it, and the no-argument readPropertiesFromDevice uses it to throttle.
	 */
	private long _lastGetPropertiesCommand = 0;
	
	public final static long COMMAND_RESPONSE_TIME = 1000L;
	public static final long MINIMUM_GET_PROPERTIES_INTERVAL = 1000L;
	
	/**
	 * Looked up from Global when each instance is created.
	 */
	protected EventManager _em = Global.getEventManager();
	protected DeviceManager _dm = Global.getDeviceManager();
	
	/**
	 * Property names this base class accepts. AllowedProperties below receives them, and
	 * updateProperties applies incoming properties through it.
	 */
	public static final String[] devPropertyNames = {"Name", "Description", "ipInstallerFlag", "dhcpFlag", "ipAddr",
		"netmask", "gw", "dnsFlag", "dns1", "dns2", "ManagerIP", "ManagerPort", "logToAtenSrvEn", "AtenLogSrvMac",
		"AtenLogSrvPort", "logToLogSrvEn", "LogSrvIP", "LogSrvPort", "resetDefaultFlag", "modeFlag", "PasswdEnFlag",
		"Password", "VideoEnFlag", "AudioEnFlag", "USBEnFlag", "RSEnFlag", "BaudRate", "DataBit", "Parity",
		"StopBit", "FlowCtrl", "SerialNumber", "ReleaseTime", "Beeper"};
	public static final AllowedProperties allowedProperties = new AllowedProperties(Device.class,
		Device.devPropertyNames);
	
	/**
	 * Connection that every command is sent over; null when there is none. It is replaced only
	 * inside _setPeer under the object lock.
	 */
	@JsonIgnore
	protected KEConnectable _peer;
	
	/**
	 * Copy constructor; the properties callback uses it to snapshot the device before applying new
	 * properties.
	 */
	public Device(Device src)
	{
		super(src);
		setDirty(false);
	}
	
	
	
	public Device(String id, String name, String address, int type)
	{
		super(id, name, address, type, LK_NOTLINKED);
		setDirty(false);
	}


	
	public Device(String id, String name, String description, String location, int type, int mode, String address, int enabledStreams, String macAddress)
	{
		super(id, name, description, location, type, mode, address, enabledStreams, macAddress);
		setStatus(STATUS_UNREACHABLE);
		setDirty(false);
	}



	/**
	 * Starts at STATUS_UNINITIALIZED, so the first ping reply (ET_DEVICE_SHOUT) triggers a
	 * properties read.
	 */
	public Device(DeviceVerInfo ver)
	{
		super(ver, STATUS_UNINITIALIZED);
		
		setDirty(false);
	}
	
	/**
	 * Hook that does nothing here; the properties callback calls it once the run-once flag has
	 * been set.
	 */
	protected void runOnce()
	{}

	////////////////////////////////////////////////
	public void setPowerOn()
	{
		// OR keeps every other status bit; for example an unreachable status of 0 becomes 0x40,
		// which equals STATUS_UNINITIALIZED.
		setStatus(getStatus() | POWER_BIT);
	}

	public void setReady()
	{
		setStatus(getStatus() | STATUS_INIT_BIT);
	}

	@JsonIgnore
	public boolean isReady()
	{
		return (getStatus() & STATUS_INIT_BIT) != 0;
	}

	@JsonIgnore
	public boolean isPowerOn()
	{
		return (getStatus() & POWER_BIT) != 0;
	}

	////////////////////////////////////////////////
	
	public EC connect()
	{
		return EC.SUCCESS;
	}
	
	public EC disconnect()
	{
		return EC.SUCCESS;
	}

	public EC reboot(int delay, boolean restoreDefault)
	{
		CmdRebootDevice cmd = new CmdRebootDevice(_peer);
		return cmd.request(delay, restoreDefault);
	}
	
	public int identify()
	{
		return 0;
	}
	
	/**
	 * Returns 0 at once; all work happens in the callback when the properties arrive.
	 */
	public int asyncReadPropertiesFromDevice() throws IOException
	{
		LOG.debug("Async requesting device properties: {}", getId());
		CmdGetProperties cmd = new CmdGetProperties(_peer);
		cmd.asyncRequest(this instanceof Transmitter, new CmdGetProperties.Callback() {
			@Override
			public void onProperties(Properties ppts) {
				// A null reply is ignored entirely: no timestamp update, no state change and no
				// runOnce.
				if (ppts != null) {
					Device oldDev = null;
					int changeFlag = 0;

					Device.this.setLastGetPropertiesCommand();

					// The old state is snapshotted only when the device has already left
					// uninitialized or is managed. A fresh unmanaged device has nothing to compare
					// against, so changeFlag stays 0.
					if (Device.this.getStatus() != STATUS_UNINITIALIZED ||
						Device.this.isManaged())
					{
						// Any device that is not a Receiver is copied as a Transmitter.
						if (Device.this instanceof Receiver)
							oldDev = new Receiver((Receiver) Device.this);
						else
							oldDev = new Transmitter((Transmitter) Device.this);
					}
					
					Device.this.updateProperties(ppts);

					// The first successful read moves an uninitialized device to ready through
					// ET_DEVICE_SYNCED.
					if (Device.this.getStatus() == STATUS_UNINITIALIZED)
					{
						Device.this.transitState(KEEvent.ET_DEVICE_SYNCED);	//device ready
					}

					if (oldDev != null)
					{
						changeFlag = Device.this.compare(oldDev);
						
						// A managed device in extender mode always reports CHANGE_MODE, even when
						// compare found no difference.
						if (Device.this.isManaged() && Device.this.getMode() == Device.EXTENDER_MODE)
							changeFlag |= Device.CHANGE_MODE;
					}

					// Only one of these runs. A detected change goes to checkConfigChange;
					// otherwise a dirty device is saved to the DB.
					if (changeFlag != Device.CHANGE_NONE)
						Device.this._dm.checkConfigChange(oldDev, Device.this, changeFlag);
					else if (Device.this.isDirty())
					{
						Device.this._dm.syncToDB(Device.this);
					}

					// The lock makes the check and the flag set one step, so two concurrent
					// callbacks cannot both call runOnce.
					synchronized (Device.this) {
						if (!Device.this.isRunOnceCompleted()) {
							Device.this.setRunOnceCompleted(true);
							Device.this.runOnce();
						}
					}
				}
			}
		});
		return 0;
	}
	
	/**
		Reads the properties at most once per MINIMUM_GET_PROPERTIES_INTERVAL.
	 */
	public void readPropertiesFromDevice()
	{
		// Example: a last read at 10000 ms and now at 10600 gives 600 < 1000, so the method
		// returns without sending a request.
		long now = System.currentTimeMillis();
		long last = getLastGetPropertiesCommand();

		if ((now - last) <  MINIMUM_GET_PROPERTIES_INTERVAL)
			return;
		
		this.readPropertiesFromDevice(true);
	}

	public Properties readPropertiesFromDevice(boolean autoUpdate)
	{
		LOG.debug("Requesting device properties: {}", getId());
		
		// The timestamp is set before the request, so a failed or null reply still counts toward
		// the throttle.
		setLastGetPropertiesCommand();
		
		CmdGetProperties cmd = new CmdGetProperties(_peer);
		Properties ppts = cmd.request(this instanceof Transmitter);
		
		// With autoUpdate false, the properties are returned without being applied to this device.
		if (ppts != null && autoUpdate)
			updateProperties(ppts);	

		return ppts;
	}

	public EC writePropertiesToDevice(Properties properties)
	{
		LOG.debug("Writing device properties: {}", getId());
		
		// An empty set returns SUCCESS without sending any command.
		if (properties.size() == 0)
		{
			return EC.SUCCESS;
		}
		
		CmdSetProperties cmd = new CmdSetProperties(_peer);

		EC e = cmd.request(this instanceof Transmitter, properties);

		return e;
	}
	
	public int upgradeFirmware(File firmware)
	{
		return 0;
	}
	
	public int restoreFactoryDefault()
	{
		return 0;
	}
	
	public void updateProperties(Properties ppts)
	{
		// The property list of the most specific class is used, with Transmitter checked first.
		// The last branch covers any other Device subclass.
		if (this instanceof Transmitter)
			Transmitter.allowedProperties.updateProperties(this, ppts);
		else if (this instanceof Receiver)
			Receiver.allowedProperties.updateProperties(this, ppts);
		else if (this instanceof Device)
			Device.allowedProperties.updateProperties(this, ppts);
	}
	
	/**
		@return the peer connection, or null if there is none
	*/
	public @JsonIgnore KEConnectable getPeer()
	{
		return _peer;
	}

	/**
		@return AppConnection of the peer, or null if there is no peer
	*/
	@JsonIgnore 
	public AppConnection getNetConnection()
	{
		KEConnectable peer = getPeer();
		
		if (peer == null)
			return null;
		
		// The peer's connection is cast to AppConnection.
		return (AppConnection) peer.getAppConnection();
	}
	
	public void changePeer(KEConnectable peer)
	{
		 // The old connection is always shut down; the peer returned by _setPeer is discarded.
		 _setPeer(peer, true);
	}
	
	private KEConnectable _setPeer(KEConnectable peer, boolean shutdownOldConnection)
	{
		KEConnectable tobeshutdown = null;
		
		synchronized (this){
			// Passing the connection already in use does nothing and returns null.
			if (peer != null &&
				peer.isSameConnection(_peer))
				return null;
			
			if (shutdownOldConnection)
			{
				//shutdown old connection
				if (_peer != null)
				{
					// The old peer's socket is closed and the status reset to uninitialized, so
					// the device must be synced again after a ping reply.
					tobeshutdown = _peer;
					
					((AppConnection)(tobeshutdown.getAppConnection())).closeOldSocket();
					
					setStatus(STATUS_UNINITIALIZED);
				}
			}
	
			// The new peer is associated with this device before it becomes _peer.
			if (peer != null)
				peer.associate(this);
			
			_peer = peer;
			// Returns the replaced peer when it was shut down, otherwise null.
			return tobeshutdown;
		}
		
	}
	
	/**
		handle low-level Net event by translating it into a device state transition.
	 */
	@Override
	public void onNetEvent(NETEVENT e)
	{
		switch (e)
		{
		case DISCONNECT:
			transitState(KEEvent.ET_DEVICE_POWEROFF);
			break;
			
		case CONNECT:
			transitState(KEEvent.ET_DEVICE_POWERON);
			break;
			
		case LOST:
			transitState(KEEvent.ET_DEVICE_LOST);
			break;
			
		// Receivers also post a close-old-socket event; then every NEWSOCKET is handled as BACK.
		case NEWSOCKET:
			LOG.info("Device(id={}) is back via a new socket", getId());
			if (isReceiver()) {
				_em.postDeviceEvent(KEEvent.ET_DEVICE_CLOSE_OLD_SOCKET, this);
			}
			// Intentional fall through
		case BACK:
			transitState(KEEvent.ET_DEVICE_BACK);
			break;
			
		default:
			break;	//other events do not change the state
		}
	}

	/**
	 * Status is compared with == to whole state values. After the switch, a managed Transmitter
	 * reports every event to the device manager, including events that changed nothing.
	 */
	public void transitState(int event)
	{
		AppConnection conn;
		
		switch (event)
		{
		case KEEvent.ET_DEVICE_LOST:	//link lost
			// A repeated LOST while already unreachable posts nothing.
			if (getStatus() == STATUS_UNREACHABLE)
				break;	//suppress duplicated events
			
			// A link lost during an upgrade records phase UPGRADE_REBOOT before the status becomes
			// unreachable.
			if (getStatus() == STATUS_UPGRADING)
				setUpgradeStatus(UPGRADE_REBOOT);
			
			setStatus(STATUS_UNREACHABLE);
			_em.postDeviceEvent(KEEvent.ET_DEVICE_LOST, this);
			break;
			
		case KEEvent.ET_DEVICE_UPGRADE_STARTED:	//upgrading
			setStatus(STATUS_UPGRADING);
			
			//special: heartbeat latency for upgrading is longer, detection is slower
			conn = getNetConnection();
			 
			if (conn != null)
				conn.setMaxIdleTime(MAX_UPGRADE_HEARTBEAT_LATENCY_TIME);
			
			// A failure to post is logged and swallowed, so the upgrade goes on.
			try {
				_em.postDeviceEvent(KEEvent.ET_DEVICE_UPGRADE_STARTED, this);
			} catch (Exception e) {
				LOG.debug("Device {} send log exception: {}. ", getIpStr(), e.getMessage());
			}
			
			break;
			
		case KEEvent.ET_DEVICE_SYNCED:	//device ready, see Device.asyncReadPropertiesFromDevice().
			// Only an uninitialized device changes state here. Unmanaged devices go through
			// auto-add and a new-device event; managed devices get a synced event.
			if (getStatus() == STATUS_UNINITIALIZED)	//state change
			{
				setStatus(STATUS_READY);
				if (!isManaged())
				{
					_dm.checkAutoAdd(this);
					_em.postDeviceEvent(KEEvent.ET_NEWDEVICE_ON, this);
				}
				else
					_em.postDeviceEvent(KEEvent.ET_DEVICE_SYNCED, this);
			}
			break;
			
		case KEEvent.ET_DEVICE_SHOUT:	//ping reply
			switch (getStatus())
			{
			// Upgrading or unreachable devices are reset to uninitialized and then fall through to
			// the properties read. Ready devices do nothing here.
			case STATUS_UPGRADING:
			case STATUS_UNREACHABLE:
				setStatus(STATUS_UNINITIALIZED);
				// Intentional fall through
			case STATUS_UNINITIALIZED:
				try 
				{
					asyncReadPropertiesFromDevice();
				} 
				catch (IOException e)
				{e.printStackTrace();}
				break;
				
			default:
				break;
			}
			
			// Any ping reply ends an active upgrade job through setUpgradeComplete.
			if (getUpgradeStatus() != null)
			{
				setUpgradeComplete();
			}
			break;
			
		case KEEvent.ET_DEVICE_BACK:	//device back
			if (getStatus() == STATUS_UNREACHABLE)
			{
				// Restores the status saved before the device became unreachable.
				setStatus(getOldStatus());	//resume the previous state
				
				_em.postDeviceEvent(KEEvent.ET_DEVICE_BACK, this);
			}
			break;
			
		case KEEvent.ET_DEVICE_POWEROFF:	//device disconnected
			// Unlike LOST, a disconnect posts POWEROFF every time, and unmanaged devices are also
			// removed from the device manager.
			if (!isManaged())
				_dm.removeUnmanagedDevices(this.getId());
				
			if (getStatus() == STATUS_UPGRADING)
				setUpgradeStatus(UPGRADE_REBOOT);
			
			if (getStatus() != STATUS_UNREACHABLE)
				setStatus(STATUS_UNREACHABLE);
			
			_em.postDeviceEvent(KEEvent.ET_DEVICE_POWEROFF, this);
			break;
			
		default:
			break;
		}
		
		if (this instanceof Transmitter && this.isManaged())
		{
			_dm.onTXStatusChanged((Transmitter)this, event);
		}
		
	}

	@JsonIgnore
	public String getMaskedSessionId()
	{
		// Returns null when no session is set, otherwise the masked form of the id.
		if (_sessionId == null)
			return null;
		
		return LoginSession.maskSessionId(_sessionId);
	}
	
	public @JsonIgnore String getSessionId()
	{
		return _sessionId;
	}

	public @JsonIgnore void setSessionId(String sessionId)
	{
		_sessionId = sessionId;
	}
	


	/**
	 * inform the device that the user's session is destroyed.
	 * @param sessionId - the sesionId
	 */
	public void notifySessionAborted(String sessionId, int cause)
	{
		// Sends CmdSessionExpired with the id and cause over the peer; the command result is
		// ignored.
		LOG.debug("Session(id={}) was aborted.", sessionId);
		
		CmdSessionExpired cmd = new CmdSessionExpired(_peer);
		cmd.request(sessionId, cause);
	}

	public void notifyKEConfigChanged(int changeType)
	{
		// Sends the change-type mask over the peer; the result is ignored.
		CmdKEConfigChanged cmd = new CmdKEConfigChanged(_peer);
		cmd.request(changeType);
	}

	
	@JsonIgnore
	public String getIpStr()
	{
		// Text form of the active IP address.
		return getActiveIPAddr().getHostAddress();
	}	

	
	/**
		Synchronously upgrades the device with its segment of the firmware file.
	 */
	public EC upgradeFirmware(FWFile fwFile, boolean checkVersion, int taskNo)
	{
		// When the device is powered off, a failed progress event is posted for taskNo and no
		// UpgradeStatus is created.
		if (!isPowerOn())
		{
			notifyUpgradeNotStarted(taskNo);
			LOG.debug("Device {} is power off. Cannot upgrade. ", getIpStr());

			return EC.FAIL;
		}
		
		if (_upgradeStatus != null)
		{
			return EC.DEVICE_IN_UPGRADING;
		}

		// The check above is a quick exit; inside the lock, only one UpgradeStatus is created and
		// a thread that finds one already set stops there.
		synchronized (this)	//multiple threads trying to set UpgradeStatus, must check null
		{
			if (_upgradeStatus == null)
				_upgradeStatus = new UpgradeStatus(taskNo);
			else
				return EC.DEVICE_IN_UPGRADING;
		}

		// From here on an UpgradeStatus exists, so every failure path calls setUpgradeFail to
		// clear it.
		FWFile.FileSegment fs = fwFile.getDeviceFile(this);
		if (fs == null)
		{
			LOG.debug("Device {} null fs. abort", getIpStr());
			setUpgradeFail(EC.FAIL);
			return EC.FAIL;
		}
		
		if (checkVersion)
		{			
			// The upgrade is refused when the device firmware is equal to or newer than the
			// segment's version.
			if (getFwVersion().compareTo(fs.getVersion()) >= 0)
			{
				setUpgradeFail(EC.INVALID_FILE_VERSION);
				return EC.INVALID_FILE_VERSION;
			}
		}
		
		// The status becomes upgrading before the command is sent. CmdUpgrade gets this device and
		// the segment's base, offset and length. UpgradeStatus stays set after this returns, until
		// setUpgradeDone runs.
		this.transitState(KEEvent.ET_DEVICE_UPGRADE_STARTED);	//set STATUS_UPGRADING
		
		CmdUpgrade cmd = new CmdUpgrade(this);
		return cmd.request(fs.getBase(), fs.getOffset(), fs.getLength());
	}
	
	public UpgradeStatus getUpgradeStatus()
	{
		return _upgradeStatus;
	}

	public void setUpgradeDone(int result, EC rc)
	{
		// The final phase and the EC value are recorded while the status still exists. Clearing it
		// first would turn setUpgradeStatus into a no-op, because it skips a null status.
		setUpgradeStatus(result, rc.getValue());
		_upgradeStatus = null;
	}	
	
	public void setUpgradeComplete()
	{
		// Callers must have checked that the status is non-null, as transitState does. With
		// jobTotal 500 and jobDone 480 the result is FAIL. With jobTotal 0 (no progress reported)
		// the result is SUCCESS.
		UpgradeStatus us = getUpgradeStatus();
		
		if (us.jobTotal > 0 &&
			us.jobTotal != us.jobDone)
		{
			setUpgradeDone(Device.UPGRADE_COMPLETED, EC.FAIL);
		}
		else
		{
			setUpgradeDone(Device.UPGRADE_COMPLETED, EC.SUCCESS);
		}		
	}
	
	public void setUpgradeFail(EC ec)
	{
		setUpgradeDone(Device.UPGRADE_COMPLETED, ec);
	}

	
	public void setUpgradeStatus(int phase, int jobDone, int jobTotal, int reason)
	{		
		// The update is ignored when no upgrade is active.
		synchronized (this)
		{
			UpgradeStatus us = getUpgradeStatus();
			if (us != null)
				us.set(phase, jobDone, jobTotal, reason);
		}
	}

	public void setUpgradeStatus(int phase)
	{
		setUpgradeStatus(phase, 0);
	}

	public void setUpgradeStatus(int phase, int reason)
	{
		// Passing -1 for both counts tells UpgradeStatus.set to keep the current jobDone and
		// jobTotal.
		setUpgradeStatus(phase, -1, -1, reason);
	}
	
	@JsonIgnore
	public boolean isDirty()
	{
		return _dirty;
	}
	
	@JsonIgnore
	public void setDirty(boolean dirty)
	{
		_dirty = dirty;
	}
	
	public @JsonIgnore boolean isRunOnceCompleted() {
		return _runOnceCompleted;
	}

	public @JsonIgnore void setRunOnceCompleted(boolean runOnceCompleted) {
		_runOnceCompleted = runOnceCompleted;
	}

	public @JsonIgnore long getLastManagerCommand() {
		return _lastManagerCommand;
	}

	public @JsonIgnore void setLastManagerCommand(long lastManagerCommand) {
		_lastManagerCommand = lastManagerCommand;
	}
	
	public @JsonIgnore void setLastManagerCommand() {
		_lastManagerCommand = System.currentTimeMillis();
	}
	

	public @JsonIgnore long getLastGetPropertiesCommand() {
		return this._lastGetPropertiesCommand;
	}

	public @JsonIgnore void setLastGetPropertiesCommand(long lastGetPL) {
		_lastGetPropertiesCommand = lastGetPL;
	}

	public @JsonIgnore void setLastGetPropertiesCommand() {
		_lastGetPropertiesCommand = System.currentTimeMillis();
	}
	
	//post without log
	public void notifyUpgradeNotStarted(int taskNo)
	{
		// Builds a standalone UpgradeStatus with phase completed and a FAIL reason; it is not
		// stored in _upgradeStatus.
		_em.postWithoutLog(
			new UpgradeProgressEvent(this, new UpgradeStatus(taskNo, Device.UPGRADE_COMPLETED, EC.FAIL.getValue())));
	}

	/**
	 * Inner class, so the progress events it posts refer to the enclosing Device.
	 */
	public class UpgradeStatus
	{
		/**
		 * Minimum gap in milliseconds between progress reports within one phase.
		 */
		final private static int REPORT_INTERVAL = 1000;
		

		public int phase;
		public int jobDone;
		public int jobTotal;
		public int reason;
		
		public final int taskNo;
		
		private long _lastReportTime = 0;
		private EventManager _em = Global.getEventManager();
		private int _lastPhase = -1;
		private int _lastJobDone = 0;
		
		public UpgradeStatus(int taskNo, int phase, int reason)
		{
			this(taskNo);
			this.phase = phase;
			this.reason = reason;
		}
		
		public UpgradeStatus(int taskNo)
		{
			this.taskNo = taskNo;
			this.jobDone = 0;
			this.jobTotal = 0;
		}
		
		public UpgradeStatus()
		{
			// Without a task, taskNo is -1.
			this.taskNo = -1;
		}
		
		public void set(int phase, int jobDone, int jobTotal, int reason)
		{
			this.phase = phase;
			// The fields are updated before the throttle check, so even a suppressed call leaves
			// the latest values for the next report.
			if (jobDone != -1)
				this.jobDone = jobDone;
			if (jobTotal != -1)
				this.jobTotal = jobTotal;
			this.reason = reason;
			
			long now = System.currentTimeMillis();

			//within the same phase, throttle the progress reports
			if (_lastPhase == phase && 
				(jobDone == _lastJobDone ||
				 now - _lastReportTime < REPORT_INTERVAL))
			{
				return;
			}
				
			_lastPhase = phase;
			_lastReportTime = now;
					
			_em.postWithoutLog(new UpgradeProgressEvent(Device.this));

			LOG.debug("Upgrade dev({}) phase: {}, jobDone: {}, total: {}", getActiveIPAddr(), phase, jobDone, jobTotal);
		}
	}
	
	public EC setUpgradeTransferProgress(int currentPos, int totalLength)
	{
		// Progress is accepted only while the phase is NOT_STARTED or TRANSFERING. With no status,
		// or in a later phase, the result is DEVICE_IS_OFFLINE. currentPos becomes jobDone and
		// totalLength becomes jobTotal.
		UpgradeStatus us = getUpgradeStatus();
		
		if (us != null && (us.phase == UPGRADE_NOT_STARTED || us.phase == UPGRADE_TRANSFERING))
		{
			setUpgradeStatus(UPGRADE_TRANSFERING, currentPos, totalLength, 0);
			return EC.SUCCESS;
		}
		else
		{
			return EC.DEVICE_IS_OFFLINE;
		}
	}
}
