/*
 * Keeps the manager's in-memory view of transmitters, receivers, targets, presets and target
 * groups, each cached in an EntityCollection subclass backed by the data accessor, plus a map of
 * discovered but unmanaged devices. Devices found by broadcast scans report in through deviceShout
 * and land in the unmanaged map. moveInManaged moves them into the typed collections, which
 * persists them, and switches them to desktop mode. removeTransmitter and removeReceiver move them
 * back and send extender mode. Targets hold TX maps pointing at cached transmitters, so device
 * changes flow to their associated targets and out as events through the event manager. init must
 * run before anything else, since every collaborator field is filled there.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.config.WebConfig;
import com.obterel.KX.manager.db.AbstractDataAccessor;
import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.OtherEvent;
import com.obterel.KX.manager.events.PresetEvent;
import com.obterel.KX.manager.events.RXEvent;
import com.obterel.KX.manager.events.TGroupEvent;
import com.obterel.KX.manager.events.TXEvent;
import com.obterel.KX.manager.events.TargetEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.GlobalPolicy;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.messagequeue.AppConnection;
import com.obterel.KX.manager.messagequeue.Broadcast;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.commands.CmdScanDevices;
import com.obterel.KX.manager.security.AccessController;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.security.TargetPermByDev;
import com.obterel.KX.manager.security.TargetPermByUser;
import com.obterel.KX.manager.serviceInterface.Properties;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.session.StreamConnection;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.util.FWFile;
import com.obterel.KX.manager.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.thread.ThreadPool;

public class DeviceManager {
	private static final Logger LOG = Log.getLogger(DeviceManager.class);

	/**
	 * Collaborators taken from Global in init; they stay null until init has run, so no other
	 * method works before it.
	 */
	private AbstractDataAccessor _dataAccessor;
	private EventManager _em;
	private WebConfig _cfg;
	private AccessController _ac;
	private KESessionManager _sm;
	private DeviceSessionControl _dsc = null;

	/**
	 * Inner-class instances, so their DB hooks can reach _dataAccessor, _em and the sibling
	 * collections; each limit is read from GlobalPolicy when this manager is constructed, not in
	 * init.
	 */
	private final TransmitterCollection _transmitters = new TransmitterCollection();
	private final ReceiverCollection _receivers = new ReceiverCollection();
	private final TargetCollection _targets = new TargetCollection();
	private final PresetCollection _presets = new PresetCollection();
	private final TGroupCollection _targetGroups = new TGroupCollection();

	/**
	 * Keyed by device id string; insertion order is kept, so getUnmanagedDevices lists devices in
	 * the order they first reported in.
	 */
	private final LinkedHashMap<String, Device> _unmanagedDevices = new LinkedHashMap<String, Device>();

	/**
	 * Static, so upgrade task numbers stay distinct across all manager instances; each upgrade
	 * call takes the next value.
	 */
	private static final AtomicInteger upgradeTaskNo = new AtomicInteger();
	/**
	 * Stays -1 until init reads the policy; checkRXTXLimit treats any value of zero or below as no
	 * limit.
	 */
	private int _rxtxLimit = -1;

	/**
	 * _em and _sm are fetched before DeviceSessionControl is built because it receives them; load
	 * comes after every collaborator is set, and _rxtxLimit is read only after load, so it is
	 * still -1 while loading.
	 */
	public void init() {
		_dataAccessor = Global.getDataAccessor();
		_em = Global.getEventManager();
		_sm = Global.getSessionManager();
		_dsc = new DeviceSessionControl(this, _sm, _em);
		_em.register(this);
		_cfg = Global.getWebConfig();
		_ac = Global.getAccessController();
		load();
		_rxtxLimit = GlobalPolicy.getLimit().rxtxLimit;
	}

	public TransmitterCollection getTransmitters() {
		return _transmitters;
	}

	public ReceiverCollection getReceivers() {
		return _receivers;
	}

	/**
	 * Returns the live cache itself, so changes made through it act directly on this manager's
	 * targets.
	 */
	public TargetCollection getOrigTargets() {
		return _targets;
	}

	public PresetCollection getPresets() {
		return _presets;
	}

	public TGroupCollection getTargetGroups() {
		return _targetGroups;
	}

	public LinkedHashMap<String, Device> getOrigUnmanagedDevices() {
		return _unmanagedDevices;
	}

	/**
	 * Transmitters load first because TargetCollection.dbGetAll resolves each stored target's TX
	 * ids against _transmitters; buildRelations needs targets and transmitters both loaded. A
	 * DataAccessException at any step skips the remaining steps, but the local scan still starts.
	 */
	public void load() {
		try {
			_transmitters.load();
			_receivers.load();
			_targets.load();
			_presets.load();
			_targetGroups.load();
			_targets.buildRelations();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		scan();
	}

	/**
	 * Only acts when the config allows auto-add and the device is not yet managed; the null
	 * session means no join event is posted, and failures such as the RX/TX limit are printed and
	 * swallowed.
	 */
	public void checkAutoAdd(Device dev) {
		if (_cfg.isAutoAddDevice() && !dev.isManaged()) {
			try {
				_moveInManaged(null, dev.getId());
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public Device[] getUnmanagedDevices() {
		return _unmanagedDevices.values().toArray(new Device[0]);
	}

	/**
	 * The buffer is sized for every unmanaged device and then trimmed; for example, 5 unmanaged
	 * devices of which 2 are initialized receivers give an array of length 2.
	 */
	public POJO_ReceiverShort[] getUnmanagedReceivers(String sessionId) {
		POJO_ReceiverShort[] result = new POJO_ReceiverShort[_unmanagedDevices.values().size()];
		int count = 0;

		for (Map.Entry<String, Device> e : _unmanagedDevices.entrySet()) {
			Device dev = e.getValue();
			if (dev.isReceiver() && dev.getStatus() != Device.STATUS_UNINITIALIZED) {
				result[count++] = new POJO_ReceiverShort((Receiver) dev);
			}
		}

		return Arrays.copyOf(result, count);
	}

	public POJO_TransmitterShort[] getUnmanagedTransmitters(String sessionId) {
		POJO_TransmitterShort[] result = new POJO_TransmitterShort[_unmanagedDevices.values().size()];
		int count = 0;

		for (Map.Entry<String, Device> e : _unmanagedDevices.entrySet()) {
			Device dev = e.getValue();
			if (dev.isTransmitter() && dev.getStatus() != Device.STATUS_UNINITIALIZED) {
				result[count++] = new POJO_TransmitterShort((Transmitter) dev);
			}
		}

		return Arrays.copyOf(result, count);
	}

	public Device getUnmanagedDevice(String id) {
		return _unmanagedDevices.get(id);
	}

	/**
	 * put replaces any earlier entry with the same id, so a device reporting twice keeps a single
	 * slot.
	 */
	public Device addUnmanagedDevice(Device d) {
		LOG.debug("New {} device added {}", d.isTransmitter() ? "TX" : "RX", d.getId());
		_unmanagedDevices.put(d.getId(), d);
		return d;
	}

	/**
	 * Counts receivers and transmitters together: with a limit of 64, 40 receivers and 24
	 * transmitters make 64, so the next add throws EXCEED_LIMIT.
	 */
	public void checkRXTXLimit() throws DataAccessException {
		if(_rxtxLimit>0 && (_receivers.size()+_transmitters.size()>=_rxtxLimit))
			throw new DataAccessException(EC.EXCEED_LIMIT);
	}
	public void removeUnmanagedDevices(String id) {
		_unmanagedDevices.remove(id);
	}

	public Device moveInManaged(String sessionId, String deviceId, String ipaddr)
			throws DataAccessException {
		return _moveInManaged(sessionId, deviceId);
	}

	/**
	 * The device must be in the unmanaged map and powered on. It is moved into its typed
	 * collection (which stores it in the DB), a joined event goes only to the given session, and
	 * then desktop mode is sent. When that command fails, the thrown exception carries its code,
	 * and the device has already been moved by then.
	 */
	public Device _moveInManaged(String sessionId, String deviceId) throws DataAccessException {
		Device dev = _unmanagedDevices.get(deviceId);
		if (dev == null) {
			throw new DataAccessException(EC.DEVICE_NOT_FOUND, "Device was not found.");
		} else if (!dev.isPowerOn()) {
			throw new DataAccessException(EC.DEVICE_IS_OFFLINE, "Device is offline.");
		}

		if (dev.isReceiver()) {
			_moveInManaged((Receiver) dev);
			if (sessionId != null)
				_em.post(new RXEvent(KEEvent.ET_DEVICE_JOINED, (Receiver) dev), sessionId);
		} else {
			_moveInManaged((Transmitter) dev);
			if (sessionId != null)
				_em.post(new TXEvent(KEEvent.ET_DEVICE_JOINED, (Transmitter) dev), sessionId);
		}

		// Sent only after the move, so a device that fails the limit or DB step is never switched
		// to desktop mode.
		EC rc = sendChangeModeCommand(dev, Device.DESKTOP_MODE);
		if (rc != EC.SUCCESS)
			throw new DataAccessException(rc);

		return dev;
	}

	/**
	 * The manager-command stamp is set before sending; changeDeviceMode compares it with
	 * COMMAND_RESPONSE_TIME to tell a mode change caused by this command from one made elsewhere.
	 */
	private EC sendChangeModeCommand(Device dev, int newMode) {
		Properties prop = new Properties();
		prop.put("modeFlag", Integer.toString(newMode));
		dev.setLastManagerCommand();

		// For desktop mode the manager IP is the local address of the device's own connection, so
		// the device gets the address of the interface it reached; Global.getManagerIP is the
		// fallback. Desktop mode goes through GlobalPropertiesUpdater with the port, while other
		// modes write only modeFlag.
		if (newMode == Device.DESKTOP_MODE) {
			String managerIP = null;
			AppConnection conn = dev.getNetConnection();
			if(conn!=null)
				managerIP = conn.getLocalAddr();
			if(managerIP==null)
				managerIP = Global.getManagerIP();
			prop.put("ManagerIP", managerIP);
			prop.put("ManagerPort", Integer.toString(Global.getManagerPort()));
			return new GlobalPropertiesUpdater(prop, dev).update();
		} else {
			return dev.writePropertiesToDevice(prop);
		}
	}

	public void scan(String sessionId, boolean bSearchLocal, String strSubnet, String strSearchIP) {
		_scan(bSearchLocal, strSubnet, strSearchIP);
	}

	/**
	 * With more than one local address the scan runs on a new thread, because __scan pauses one
	 * second between interfaces; with three addresses that is about two seconds kept off the
	 * caller. With one or no address it runs on the caller's thread.
	 */
	public static void _scan(final boolean bSearchLocal, final String strSubnet,
			final String strSearchIP) {
		if(Global.refreshLocalAddr().length>1){
			new Thread(){
				@Override
				public void run() {
					__scan(bSearchLocal, strSubnet, strSearchIP);
				}
			}.start();
		}
		else
			__scan(bSearchLocal, strSubnet, strSearchIP);
	}

	/**
	 * One version record is reused, and its ipAddr is overwritten for each interface, so the
	 * packet is rebuilt each time to carry the address of the interface it is sent from.
	 */
	public static void __scan(final boolean bSearchLocal, final String strSubnet, final String strSearchIP) {
		DeviceVerInfo dver = Global.getManagerVerInfo(null);

		InetAddress[] addrs = Global.refreshLocalAddr();
		for(int i=0; i<addrs.length; i++) {
			dver.ipAddr = addrs[i].getAddress();

			MessagePacket msg = (new CmdScanDevices()).build(dver);
			LOG.debug("Send broadcast(local={}, subnet={}, searchip={})  via NIC:{}",
					bSearchLocal,
					strSubnet, strSearchIP,
					addrs[i].getHostAddress());

			Broadcast.send(bSearchLocal, strSubnet, strSearchIP, msg, addrs[i]);
			// The pause falls only between sends, never after the last one; an interrupt is
			// printed and the loop goes on.
			if(i<addrs.length-1){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Searches only the given IP: no local search and no subnet.
	 */
	public static void scan(String strSearchIP) {
		_scan(false, null, strSearchIP);
	}

	/**
	 * Startup scan: a local search with empty subnet and search IP.
	 */
	private void scan() {
		_scan(true, "", "");
	}

	/**
	 * Transmitters are tried first, then receivers, and each lookup checks the managed collection
	 * before the unmanaged map; null when neither knows the id.
	 */
	public Device getDevice(String devId) {
		Device dev;
		dev = _getTransmitter(devId);
		if(dev==null) {
			dev = _getReceiver(devId);
		}
		return dev;
	}

	/**
	 * A null from getAll is passed through; with activeOnly, powered-off transmitters are dropped
	 * and the array is trimmed to the kept count.
	 */
	public POJO_TransmitterShort[] getTransmitters(String sessionId, boolean activeOnly)
			throws DataAccessException {
		Transmitter[] txs = _transmitters.getAll();
		if (txs == null)
			return null;

		POJO_TransmitterShort[] result = new POJO_TransmitterShort[txs.length];
		int i = 0;
		for (Transmitter t : txs) {
			if (activeOnly && !t.isPowerOn())
				continue;

			result[i++] = new POJO_TransmitterShort(t);
		}

		return Arrays.copyOf(result, i);
	}

	/**
	 * Sized for all managed transmitters and trimmed to those powered on; unmanaged ones are never
	 * included.
	 */
	public Transmitter[] getPoweronTransmitters() {
		Transmitter[] ontxs = new Transmitter[_transmitters.size()];
		int i = 0;
		for (Transmitter t : _transmitters.values()) {
			if (t.isPowerOn()) {
				ontxs[i++] = t;
			}
		}
		return Arrays.copyOf(ontxs, i);
	}

	public Transmitter getManagedTransmitter(String id) {
		return _transmitters.get(id);
	}

	/**
	 * May return an unmanaged transmitter; properties are re-read from the device only when it is
	 * powered on, otherwise the cached object comes back as is.
	 */
	public Transmitter getTransmitter(String sessionId, String id) {
		Transmitter tx = _getTransmitter(id);
		if(tx!=null) {
			if (tx.isPowerOn())
				tx.readPropertiesFromDevice();
		}
		return tx;
	}

	/**
	 * The managed collection wins; an unmanaged entry is used only when it is a transmitter, so a
	 * receiver with the same id is never cast.
	 */
	public Transmitter _getTransmitter(String id) {
		Transmitter tx =  _transmitters.get(id);
		if(tx==null) {
			Device dev = _unmanagedDevices.get(id);
			if(dev != null && dev.isTransmitter())
				tx = (Transmitter) dev;
		}
		return tx;
	}

	/**
	 * The managed flag is set only after add returns, so an exception from the collection (such as
	 * the limit) leaves it unchanged.
	 */
	public void addTransmitter(Transmitter t) throws DataAccessException {
		_transmitters.add(t);
		t.setManaged(true);
	}

	/**
	 * The object actually removed from the typed collection is returned, or null if it was absent.
	 * It goes back into the unmanaged map only when powered on, so an offline device drops out of
	 * both.
	 */
	private Device _moveOutManaged(Device dev) throws DataAccessException {
		String id = dev.getId();
		if (dev instanceof Transmitter)
			dev = _transmitters.remove(id);
		else
			dev = _receivers.remove(id);
		if (dev != null && dev.isPowerOn()) {
			dev.setManaged(false);
			_unmanagedDevices.put(id, dev);
		}
		return dev;
	}

	/**
	 * Targets are cleared first, even when the transmitter turns out not to be managed; true is
	 * returned only if it was managed and has been moved out.
	 */
	public boolean changeTXToExtender(Transmitter tx, String sessionId)
			throws DataAccessException {
		removeAssociatedTargets(tx);

		if (tx.isManaged()) {
			_moveOutManaged(tx);

			_em.post(new TXEvent(KEEvent.ET_DEVICE_UNJOINED, tx), sessionId);
			return true;
		}
		return false;
	}

	/**
	 * Receivers have no target associations, so only the move and the unjoined event are needed.
	 */
	public boolean changeRXToExtender(Receiver rx, String sessionId)
			throws DataAccessException {
		if (rx.isManaged()) {
			_moveOutManaged(rx);

			_em.post(new RXEvent(KEEvent.ET_DEVICE_UNJOINED, rx), sessionId);
			return true;
		}
		return false;
	}

	/**
	 * The instance is fetched again from the unmanaged map, so the object stored there is the one
	 * added. It leaves the map only after addReceiver succeeds, so a limit or DB failure keeps it
	 * unmanaged. Login-required is taken from global settings.
	 */
	private void _moveInManaged(Receiver rx) throws DataAccessException {
		String id = rx.getId();
		rx = (Receiver) _unmanagedDevices.get(id);
		if (rx != null) {
			addReceiver(rx);
			rx.setLoginRequired(Global.getGlobalSettings().isRxLoginRequired());
			_unmanagedDevices.remove(id);
		}
	}

	/**
	 * The bound target is created only after the transmitter is managed, and before it leaves the
	 * unmanaged map.
	 */
	private void _moveInManaged(Transmitter tx) throws DataAccessException {
		String id = tx.getId();
		tx = (Transmitter) _unmanagedDevices.get(id);
		if (tx != null) {
			addTransmitter(tx);

			bindTXToTarget(tx);
			_unmanagedDevices.remove(id);
		}
	}

	/**
	 * A bound target shares the transmitter's id. The check and add run under this manager's lock,
	 * so two binds of one transmitter cannot both add. An existing bound target is reused and
	 * becomes the TX's only association. The event is posted outside the lock, and only when a
	 * target was added.
	 */
	public void bindTXToTarget(Transmitter tx) throws DataAccessException {
		Target tgt = null;
		synchronized(this) {
			if (!_targets.containsKey(tx.getId())) {
				tgt = tx.getBoundTarget(); //Associated targets must be replaced.
				if(tgt==null)
					tgt = new BoundTarget(tx);
				else {
					tx.clearAssociateTargets();
					tx.associateTarget(tgt);
				}
				_targets.add(tgt);
			}
		}
		if(tgt!=null)
			_em.post(new TargetEvent(KEEvent.ET_TARGET_ADDED, tgt));
	}

	/**
	 * Iterates over a copy of the associated targets, so the map may change during the loop, and
	 * it is cleared only at the end. Bound targets are deleted with a removed event; unbound ones
	 * drop this TX and get a modified event.
	 */
	public void removeAssociatedTargets(Transmitter tx) throws DataAccessException {
		Map<String, Target> associated = tx.getAssociatedTargets();
		if (associated != null && associated.size() > 0) {

			Target[] tlist = associated.values().toArray(new Target[0]);
			for (Target t : tlist) {
				if (t != null) {
					if (t instanceof BoundTarget) {
						removeBoundTarget(t.getId());
					} else {
						((UnboundTarget) t).unassociateThisTX(tx);
						_em.post(new TargetEvent(KEEvent.ET_TARGET_MODIFIED, t));
					}
				}
			}

			associated.clear();
		}
	}

	/**
	 * Only managed transmitters are handled; the extender-mode command is sent only to a
	 * powered-on device, after it has left the managed set.
	 */
	public Transmitter removeTransmitter(String sessionId, String id) throws DataAccessException {
		Transmitter tx = _transmitters.get(id);
		if(tx!=null){
			changeTXToExtender(tx, sessionId);
			if (tx.isPowerOn()) {
				sendChangeModeCommand(tx, Device.EXTENDER_MODE);
			}
		}
		return tx;
	}

	public EC setTXProperties(String sessionId, String id, Properties properties) {
		return setDeviceProperties(_getTransmitter(id), properties);
	}

	/***
	 * Set properties that include device properties and properties from device.
	 */
	public EC setDeviceProperties(Device dev, Properties properties) {
		// Splits manager-side keys from device keys and removes the manager-side ones from the
		// caller's map. For example {location, one other key} sets the location, marks the device
		// dirty and sends only the other key. With only manager keys left, the DB is synced at
		// once if anything changed.
		boolean changed = false;

		if (dev == null)
			return EC.DEVICE_NOT_FOUND;
		if (!dev.isPowerOn())
			return EC.DEVICE_IS_OFFLINE;

		// Get properties that are not for device.
		if (properties.containsKey("location")) {
			dev.setLocation(properties.get("location"));
			properties.remove("location");
			changed = true;
		}

		if (dev instanceof Receiver) {
			String loginRequiredStr = properties.get("loginRequired");
			if (loginRequiredStr != null) {
				properties.remove("loginRequired");
				Receiver rx = (Receiver) dev;
				// Only "1" means required, and any other value means not required; an unchanged
				// value is not counted as a change.
				boolean newLoginRequired = loginRequiredStr.equals("1");
				if (newLoginRequired != rx.isLoginRequired()) {
					rx.setLoginRequired(newLoginRequired);
					changed = true;
				}
			}
		}

		if (properties.size() == 0) {
			if (changed)
				syncToDB(dev);
			return EC.SUCCESS;
		} else {
			if (changed)
				dev.setDirty(true);

			// Only send device properties.
			EC rc = dev.writePropertiesToDevice(properties);
			return rc;
		}
	}

	/**
	 * Same pattern as getTransmitters: null passed through, powered-off receivers dropped when
	 * activeOnly, and the array trimmed.
	 */
	public POJO_ReceiverShort[] getReceivers(String sessionId, boolean activeOnly)
			throws DataAccessException {
		Receiver[] rxs = _receivers.getAll();
		if (rxs == null)
			return null;

		POJO_ReceiverShort[] result = new POJO_ReceiverShort[rxs.length];
		int i = 0;
		for (Receiver r : rxs) {
			if (activeOnly && !r.isPowerOn())
				continue;

			result[i++] = new POJO_ReceiverShort(r);
		}

		return Arrays.copyOf(result, i);
	}

	public Receiver[] getPoweronReceivers() {
		Receiver[] onrxs = new Receiver[_receivers.size()];
		int i = 0;
		for (Receiver r : _receivers.values()) {
			if (r.isPowerOn()) {
				onrxs[i++] = r;
			}
		}
		return Arrays.copyOf(onrxs, i);
	}

	/**
	 * A receiver counts as logged in when it is powered on and holds a session id.
	 */
	public Receiver[] getLoginReceivers() {
		Receiver[] loginrxs = new Receiver[_receivers.size()];
		int i = 0;
		for (Receiver r : _receivers.values()) {
			if (r.isPowerOn() && r.getSessionId()!=null) {
				loginrxs[i++] = r;
			}
		}
		return Arrays.copyOf(loginrxs, i);
	}

	public Receiver getManagedReceiver(String id) {
		return _receivers.get(id);
	}

	/**
	 * Managed first, then an unmanaged entry only if it is a receiver.
	 */
	public Receiver _getReceiver(String id) {
		Receiver rx = _receivers.get(id);

		if(rx==null) {
			Device dev = _unmanagedDevices.get(id);
			if(dev != null && dev.isReceiver())
				rx = (Receiver) dev;
		}

		return rx;
	}

	public Receiver getReceiver(String sessionId, String id) {
		Receiver rx = _getReceiver(id);
		if (rx != null && rx.isPowerOn()) {
			rx.readPropertiesFromDevice();
		}
		return rx;
	}

	public void addReceiver(Receiver rx) throws DataAccessException {
		_receivers.add(rx);
		rx.setManaged(true);
	}

	/**
	 * Only managed receivers; extender mode is sent after the receiver leaves the managed set, and
	 * only if it is powered on.
	 */
	public Receiver removeReceiver(String sessionId, String id) throws DataAccessException {
		Receiver rx = _receivers.get(id);
		if(rx!=null) {
			changeRXToExtender(rx, sessionId);
			if (rx.isPowerOn()) {
				sendChangeModeCommand(rx, Device.EXTENDER_MODE);
			}
		}
		return rx;
	}

	public EC setRXProperties(String sessionId, String id, Properties properties) {
		return setDeviceProperties(_getReceiver(id), properties);
	}

	/**
	 * The receiver may be unmanaged and the target comes straight from the cache without a
	 * refresh; every stream is requested.
	 */
	public EC connect(String sessionId, String rxId, String targetid, byte mode) {
		Receiver rx = _getReceiver(rxId);
		if (rx == null)
			return EC.DEVICE_NOT_FOUND;
		Target tgt = _getTargetFromCache(targetid);
		if (tgt == null)
			return EC.TARGET_DOES_NOT_EXIST;
		return rx.connectTarget("11112222", tgt, mode, (byte) Streams.ALL_STREAMS, sessionId);
	}

	/**
	 * Disconnects the receiver from every target it has a connection to.
	 */
	public EC disconnect(String sessionId, String rxId) {
		// Scans every connection the connection manager holds, matching this receiver id with a
		// non-null target; the code from the last disconnect is returned, or SUCCESS when nothing
		// matched.
		Receiver rx = _getReceiver(rxId);
		if (rx == null)
			return EC.DEVICE_NOT_FOUND;
		EC rc = EC.SUCCESS;
		for (StreamConnection conn : Global.getConnectionManager().getAllConnections())
			if (rxId.equals(conn.getRxId()) && conn.getTarget() != null)
				rc = rx.disconnectTarget(conn.getTarget(), (byte) Streams.ALL_STREAMS, sessionId);
		return rc;
	}

	public Target[] getTargets() {
		return _targets.getAll();
	}

	public Target[] getTargets(String sessionId, int option) {
		Target[] tlist;

		// ACCESSIBLE selects the per-user list, which also sets each target's active permission;
		// otherwise every cached target is used.
		if ((option & Target.ACCESSIBLE) != 0) {
			tlist = getAccessibleTargets(sessionId);
		} else {
			tlist = _targets.getAll();
		}

		// Null here means the session has no logged-in user.
		if (tlist == null)
			return null;

		// Both target types selected
		if ((option & Target.BOUND_TARGETS) != 0 && (option & Target.UNBOUND_TARGETS) != 0)
			return tlist;
		// No target types selected
		else if ((option & Target.BOUND_TARGETS) == 0 && (option & Target.UNBOUND_TARGETS) == 0)
			return null;
		// Only one target type selected
		else {
			// Exactly one type bit is set; for example ACCESSIBLE|BOUND_TARGETS keeps only the
			// accessible bound targets.
			Target[] result = new Target[tlist.length];
			boolean getBound = (option & Target.BOUND_TARGETS) != 0;
			int count = 0;

			for (Target t : tlist) {
				if (t.isBound() == getBound) {
					result[count++] = t;
				}
			}
			return Arrays.copyOf(result, count);
		}
	}

	public FatTarget getFatTarget(String sessionId, String targetId, int option)
			throws DataAccessException {
		// The option bits decide which extras are filled; the target itself is read through
		// _getTarget, so a bound target is refreshed from its transmitter first.
		FatTarget ft = new FatTarget(option);

		ft.target = _getTarget(targetId);
		if (ft.target == null)
			return null;

		if (ft.hasTGroup())
			ft.tgroupIds = ft.target.getTargetGroupIds();
		if (ft.hasPerm())
			ft.perm = _ac.getTargetPermInBatch(targetId);

		return ft;
	}

	public TargetPermByDev getTargetPermissions(String sessionId, String targetId)
			throws DataAccessException {
		return _ac.getTargetPermInBatch(targetId);
	}

	public String[] getTargetGroupIds(String sessionId, String targetId)
			throws DataAccessException {
		return _targets.getTargetGroupIds(targetId);
	}

	public Target _getTargetFromCache(String id) {
		return _targets.get(id);
	}

	/**
	 * A bound target whose transmitter is powered on copies that transmitter's attributes and
	 * triggers a property read; other targets come straight from the cache, and an unknown id
	 * gives null.
	 */
	public Target _getTarget(String id) {
		Target tgt = _getTargetFromCache(id);
		if (tgt instanceof BoundTarget) {
			BoundTarget btgt = (BoundTarget) tgt;
			Transmitter tx = btgt.getBoundTX();
			if (tx != null && tx.isPowerOn()) {
				btgt.copyAttributeFromTX(tx);
				tx.readPropertiesFromDevice();
			}
		}
		return tgt;
	}

	public Target getTarget(String sessionId, String id) {
		return _getTarget(id);
	}

	/**
	 * Any id the caller supplied is replaced by a newly generated one before the collection stores
	 * the target.
	 */
	public Target addTarget(String sessionId, POJO_Target target) throws DataAccessException  {
		target.setId(Target.generateUniqueId());
		Target ret = _targets.add(target);

		_em.post(new TargetEvent(KEEvent.ET_TARGET_ADDED, ret), sessionId);

		return ret;
	}

	public Target modifyTarget(String sessionId, POJO_Target t) throws DataAccessException {
		Target ret = _targets.modify(t);
		_em.post(new TargetEvent(KEEvent.ET_TARGET_MODIFIED, ret), sessionId);
		return ret;
	}

	/**
	 * Posted without a session id; used when a transmitter's bound target goes away with it.
	 */
	private Target removeBoundTarget(String id) throws DataAccessException {
		Target removed = _targets.remove(id);
		if (removed != null)
			_em.post(new TargetEvent(KEEvent.ET_TARGET_REMOVED, removed));
		return removed;
	}

	/**
	 * Bound targets cannot be removed here, since they go with their transmitter; an unknown id is
	 * reported as DEVICE_NOT_FOUND.
	 */
	public Target removeTarget(String sessionId, String id) throws DataAccessException, DeviceException {
		Target t = _targets.get(id);
		if (t != null) {
			if (t.isBound())
				throw new DeviceException(EC.BOUND_TARGET_NO_REMOVE);

			t = _targets.remove(id);
			_em.post(new TargetEvent(KEEvent.ET_TARGET_REMOVED, t), sessionId);
			return t;
		} else
			throw new DeviceException(EC.DEVICE_NOT_FOUND);
	}

	/**
	 * Only admins see presets; a missing user or a non-admin gets an empty array, not null.
	 */
	public Preset[] getAccessiblePresets(String sessionId) throws DataAccessException {
		User u = _sm.getLoginUser(sessionId);
		if (u == null) {
			LOG.debug("Cannot find login user in sessionid {}", sessionId);
			return new Preset[0];
		} else if (!u.isAdmin()) {
			LOG.debug("Profile list is not accessible by non-admin user {}", u.getName());
			return new Preset[0];
		}

		return _presets.getAll();
	}

	public Preset _getPreset(String id) {
		return _presets.get(id);
	}

	public Preset getPreset(String sessionId, String id) {
		return _getPreset(id);
	}

	public Preset addPreset(String sessionId, Preset p) throws DataAccessException {
		Preset ret = _presets.add(p);

		_em.post(new PresetEvent(KEEvent.ET_PROFILE_ADDED, ret), sessionId);

		return ret;
	}

	public Preset modifyPreset(String sessionId, Preset p) throws DataAccessException {
		Preset ret = _presets.modify(p);

		_em.post(new PresetEvent(KEEvent.ET_PROFILE_MODIFIED, ret), sessionId);

		return ret;
	}

	public void setPresets(Preset[] presets) {
		_presets.set(presets);
	}

	public Preset removePreset(String sessionId, String id) throws DataAccessException {
		Preset p = _presets.remove(id);
		if (p != null)
			_em.post(new PresetEvent(KEEvent.ET_PROFILE_REMOVED, p), sessionId);

		return p;
	}

	public EC connectPreset(String sessionId, String presetId) {
		return operatePreset(sessionId, presetId, false);
	}

	public EC disconnectPreset(String sessionId, String presetId) {
		return operatePreset(sessionId, presetId, true);
	}

	/**
	 * Needs an active permission for the user, an existing MATRIX preset and at least one item.
	 * Each item maps receivers to exactly one target; an item with several targets ends the call
	 * with PRESET_NO_MAPPING, and tasks already dispatched for earlier items still run. SUCCESS
	 * means the tasks were dispatched, not that they succeeded.
	 */
	public EC operatePreset(final String sessionId, String presetId, final boolean toDisconnect) {
		final String userid = _sm.getUserId(sessionId);
		TargetPerm perm = _ac.getPresetActivePerm(userid, presetId);

		if (perm == null || perm.isNoAccess()) {
			return EC.NOT_AUTHORIZED;
		} else {
			Preset preset = _getPreset(presetId);
			if (preset == null)
				return EC.PRESET_DOES_NOT_EXIST;
			else if (preset.getType() != Preset.MATRIX)
				return EC.UNIMPLEMENTED;

			// Read once and captured by every connect task of this preset.
			final byte connectMode = preset.getDefaultConnMode();
			PresetItem[] items = preset.getItems();
			if (items == null || items.length == 0)
				return EC.PRESET_NO_MAPPING;

			for (PresetItem item : items) {
				String[] rxids = item.getRxids();
				String[] targetids = item.getTargetIds();

				// Items without a complete mapping are skipped.
				if (rxids == null || targetids == null || rxids.length == 0 || targetids.length == 0)
					continue;
				else if (targetids.length > 1)
					return EC.PRESET_NO_MAPPING;
				else {
					final Target tgt = _getTargetFromCache(targetids[0]);
					if (tgt == null)
						continue;

					for (String rxid : rxids) {
						// Only managed, powered-on receivers get a task, unlike connect, which
						// also accepts unmanaged ones.
						final Receiver rx = getManagedReceiver(rxid);
						if (rx != null && rx.isPowerOn()) { // still have to
							// check power
							Runnable task;
							if (toDisconnect) {
								task = new Runnable() {
									@Override
									public void run() {
										rx.disconnectTarget(tgt, (byte) Streams.ALL_STREAMS, sessionId);
									}
								};
							} else {
								task = new Runnable() {
									@Override
									public void run() {
										rx.connectTarget("11112222", tgt, connectMode, (byte) Streams.ALL_STREAMS,
												sessionId);
									}
								};
							}
							Global.dispatch(task);
						}
					}
				}
			}
			return EC.SUCCESS;
		}
	}

	/* -------------------- inner classes ---------------- */

	public class TransmitterCollection extends EntityCollection<Transmitter> {
		/**
		 * The TX limit comes from GlobalPolicy when the collection is built.
		 */
		public TransmitterCollection() {
			super(Transmitter.class, GlobalPolicy.getLimit().txLimit);
		}

		/**
		 * Transmitters read from the DB start out managed and unreachable.
		 */
		public Transmitter[] dbGetAll() throws DataAccessException {
			Transmitter[] txlist = _dataAccessor.getTransmitters();
			for(Transmitter tx:txlist) {
				tx.setStatus(Device.STATUS_UNREACHABLE);
				tx.setManaged(true);
			}
			return txlist;
		}

		/**
		 * The combined RX/TX limit is checked before the DB insert, so no row is written over the
		 * limit.
		 */
		public Transmitter dbAdd(Transmitter t) throws DataAccessException {
			checkRXTXLimit();
			return _dataAccessor.add(t);
		}

		public Transmitter dbUpdate(Transmitter t) throws DataAccessException {
			return _dataAccessor.modify(t);
		}

		public int dbRemove(String id) throws DataAccessException {
			return _dataAccessor.removeTransmitter(id);
		}
	}

	public class ReceiverCollection extends EntityCollection<Receiver> {
		public ReceiverCollection() {
			super(Receiver.class, GlobalPolicy.getLimit().rxLimit);
		}

		/**
		 * Receivers read from the DB start out managed and unreachable, like transmitters.
		 */
		public Receiver[] dbGetAll() throws DataAccessException {
			Receiver[] rxlist = _dataAccessor.getReceivers();
			for(Receiver rx:rxlist){
				rx.setStatus(Device.STATUS_UNREACHABLE);
				rx.setManaged(true);
			}
			return rxlist;
		}

		public Receiver dbAdd(Receiver t) throws DataAccessException {
			checkRXTXLimit();
			return _dataAccessor.add(t);
		}

		public Receiver dbUpdate(Receiver t) throws DataAccessException {
			return _dataAccessor.modify(t);
		}

		public int dbRemove(String id) throws DataAccessException {
			return _dataAccessor.removeReceiver(id);
		}

	}

	public class TargetCollection extends EntityCollection<Target> {
		public TargetCollection() {
			super(Target.class, GlobalPolicy.getLimit().targetLimit);
		}

		/**
		 * A stored target whose transmitters cannot be resolved is deleted from the DB and logged
		 * as invalid; the rest are kept and the array trimmed.
		 */
		public Target[] dbGetAll() throws DataAccessException {
			POJO_Target[] pjtargets = _dataAccessor.getTargets();
			Target[] targets = new Target[pjtargets.length];

			int j = 0;
			for (int i = 0; i < pjtargets.length; i++) {
				Target tgt = lookupTXs(pjtargets[i]);
				if (tgt == null) {
					String targetId = pjtargets[i].getId();
					_dataAccessor.removeTarget(targetId);
					_em.log(new KEEvent(KEEvent.ET_TARGET_DATA_INVALID, targetId));
				} else {
					targets[j++] = tgt;
				}
			}

			return Arrays.copyOf(targets, j);
		}

		/**
		 * lookup transmitters for this target to make a association.
		 * Returns null if the target's TX ids cannot be resolved.
		 */
		public Target lookupTXs(Target tgt) throws DataAccessException {
			// The array is already limited in length. Simply go through the
			// array
			// to get associated TXs.

			String[] txIds = tgt.getTxIds();

			// Unbound: a blank id leaves a null slot, any other id must name a managed
			// transmitter, and at least one must be set; ids ["", "A", ""] with A managed give
			// [null, A, null]. Bound: slot 0 is required and any other non-blank id must equal it;
			// ["A", "A", ""] gives [A, A, null], while ["A", "B"] gives null. The TX map is filled
			// in place even when null is returned.
			if (!(tgt instanceof BoundTarget)) {
				Transmitter[] txMap = tgt.getTxMap();
				boolean allNull = true;
				for (int j = 0; j < txIds.length; j++) {
					if (Utils.isBlank(txIds[j])) {
						txMap[j] = null;
					} else {
						txMap[j] = _transmitters.get(txIds[j]);
						if (txMap[j] == null)
							return null;
						else
							allNull = false;
					}
				}

				if (allNull)
					return null;
			}
			// Bound target.
			else {
				Transmitter[] txMap = tgt.getTxMap();
				if (Utils.isBlank(txIds[0]))
					return null;

				txMap[0] = _transmitters.get(txIds[0]);
				if (txMap[0] == null)
					return null;

				for (int j = 1; j < txIds.length; j++) {
					if (Utils.isBlank(txIds[j])) {
						txMap[j] = null;
					} else {
						if (!txIds[j].equals(txIds[0]))
							return null;
						txMap[j] = txMap[0];
					}
				}
			}

			// Runs only when resolution succeeded, so the target recomputes its streams from the
			// transmitters just set.
			tgt.onTXChanged(Device.CHANGE_STREAMS);
			return tgt;
		}

		/***
		 * New target using the POJO.
		 */
		public Target lookupTXs(POJO_Target pt) throws DataAccessException {
			// Builds the kind of target the POJO asks for; a null result from the inner lookup
			// marks the data as invalid.
			Target tgt;
			if (!pt.isBound())
				tgt = new UnboundTarget(pt);
			else
				tgt = new BoundTarget(pt);

			return lookupTXs(tgt);
		}

		public Target dbAdd(Target t) throws DataAccessException {
			_dataAccessor.add(t);
			return lookupTXs(t);
		}

		/**
		 * Add a new regular target (defined by POJO_Target) to the collection.
		 * If the target fails the constraint checking, an exception will thrown
		 * and nothing happens to the system.
		 */
		public Target add(POJO_Target pt) throws DataAccessException {
			// The transmitters are resolved before the DB write, so invalid data throws
			// INVALID_TARGET_DATA and never reaches the DB. The target is put under its own id
			// together with _idlist inside a lock on the collection, then put under the id from
			// the stored record. associateTXs runs last.
			checkSize();
			if (pt != null) {
				Target ret = lookupTXs(pt); // Create a new target
				if (ret == null)
					throw new DataAccessException(EC.INVALID_TARGET_DATA);

				POJO_Target pjtarget = _dataAccessor.add(pt); // add to DB or
				// throw
				// exception
				synchronized (this) { // Add to temp ID list and generate new ID
					put(ret.getId(), ret);
					_idlist.add(ret.getId());
				}
				put(pjtarget.getId(), ret); // assign new ID
				ret.associateTXs();

				return ret;
			} else {
				throw new DataAccessException(EC.INVALID_TARGET_DATA);
			}
		}

		/**
		 * Called by both regular target and bound target.
		 */
		public Target dbUpdate(Target t) throws DataAccessException {
			_dataAccessor.modify(t);
			return lookupTXs(t);
		}

		/**
		 * Modify an existing target. Except a boundTarget, the tx associations
		 * will be updated.
		 */
		public Target modify(POJO_Target t) throws DataAccessException {
			// The cached target must exist and is updated in place, then written to the DB; only
			// unbound targets re-resolve and re-associate their transmitters, while bound ones
			// keep theirs.
			Target old = _targets.get(t.getId());
			if (old == null) {
				throw new DataAccessException(EC.TARGET_DOES_NOT_EXIST);
			}

			// Prepare the new target object, then write to DB and update the TX
			// associations.
			old.modifyTarget(t);
			_dataAccessor.modify(old);
			if (!(old instanceof BoundTarget)) {
				lookupTXs(old);
				old.associateTXs();
			}

			return old;
		}

		public int dbRemove(String id) throws DataAccessException {
			// Transmitter associations are dropped only when the DB reports a non-negative count.
			int deletedNum = _dataAccessor.removeTarget(id);
			if (deletedNum >= 0) { // Removed from DB successfully
				// Remove association from TX.
				Target t = get(id);
				if(t!=null)
					t.unassociateTXs();
			}
			return deletedNum;
		}

		/**
		 * Get target group(s) from DB.
		 */
		public String[] getTargetGroupIds(String targetId) throws DataAccessException {
			// The existence check goes through _getTarget, which refreshes bound targets; the ids
			// are then read from the DB and copied into the cached target.
			Target t = _getTarget(targetId);
			if (t == null)
				throw new DataAccessException(EC.TARGET_DOES_NOT_EXIST);

			String[] result = _dataAccessor.getTargetGroupIds(targetId);
			t.setTargetGroupIds(result); // Update cache
			return result;
		}

		/**
		 * Initialize binding between targets and transmitters.
		 */
		public void buildRelations() throws DataAccessException {
			// Each TX map slot is replaced by the instance held in _transmitters, so targets point
			// at the same objects the collection keeps. Bound targets only need slot 0.
			// Associations are built next, and group ids come from the DB with one query per
			// target.
			for (Target t : _targets.values()) {
				Transmitter[] txMaps = t.getTxMap();
				int len;
				if (t.isBound())
					len = 1;
				else
					len = txMaps.length;
				for (int i = 0; i < len; i++) {
					Transmitter tx = txMaps[i];
					if (tx != null) {
						tx = _transmitters.get(tx.getId());
						txMaps[i] = tx;
					}
				}

				t.associateTXs();

				t.setTargetGroupIds(getTargetGroupIds(t.getId()));
			}
		}

		/**
		 * Set target groups that this target belongs to.
		 */
		public void setTargetGroupIds(String id, String[] tgroupIds) throws DataAccessException {
			// The DB is written first, then the target's cache; all target groups are reloaded so
			// their member lists match.
			Target t = _getTarget(id);
			if (t == null)
				throw new DataAccessException(EC.TARGET_DOES_NOT_EXIST);

			// Write to DB.
			_dataAccessor.setTargetGroupIds(id, tgroupIds);
			t.setTargetGroupIds(tgroupIds); // Update cache
			_targetGroups.load();
		}

		/**
		 * One DB query per cached target; called after every target-group change, because targets
		 * cache their group ids.
		 */
		public void updateTgroupIds() throws DataAccessException {
			for (Target t : _targets.values()) {
				String[] result = _dataAccessor.getTargetGroupIds(t.getId());
				t.setTargetGroupIds(result);
			}
		}
	}

	public class TGroupCollection extends EntityCollection<TGroup> {
		public TGroupCollection() {
			super(TGroup.class,GlobalPolicy.getLimit().tgroupLimit);
		}

		public TGroup[] dbGetAll() throws DataAccessException {
			return _dataAccessor.getTGList();
		}

		/**
		 * Each target-group change in the DB is followed by updateTgroupIds, so every target's
		 * cached group ids follow the change.
		 */
		public TGroup dbAdd(TGroup t) throws DataAccessException {
			TGroup tg = _dataAccessor.addTGroup(t);
			_targets.updateTgroupIds();
			return tg;
		}

		public TGroup dbUpdate(TGroup t) throws DataAccessException {
			TGroup tg = _dataAccessor.modifyTGroup(t);
			_targets.updateTgroupIds();
			return tg;
		}

		public int dbRemove(String id) throws DataAccessException {
			int deletedNum = _dataAccessor.removeTGroup(id);
			if(deletedNum>=0)
				_targets.updateTgroupIds(); //use cached targets
			return deletedNum;
		}

		/**
		 * Get members of one group
		 */
		public String[] getTGroupMembers(String tgid) throws DataAccessException {
			// Members are always read from the DB; the cache only confirms that the group exists.
			TGroup tg = get(tgid);
			if (tg == null)
				throw new DataAccessException(EC.TGROUP_DOES_NOT_EXIST);

			String[] members = _dataAccessor.getTGroupMembers(tgid);

			// No need to update object in cache; getting member is always from
			// DB

			return members;
		}

		/**
		 * DB first, then the cached group and each target's group ids.
		 */
		public void setTGroupMembers(String tgid, String[] memberIds) throws DataAccessException {
			TGroup tg = get(tgid);
			if (tg == null)
				throw new DataAccessException(EC.TGROUP_DOES_NOT_EXIST);

			_dataAccessor.setTGroupMembers(tgid, memberIds);
			tg.setMemberIds(memberIds);
			_targets.updateTgroupIds();
		}

		/**
		 * The group the DB returns replaces the cached one; a null result leaves the cache as it
		 * was.
		 */
		public TGroup addTGroupMember(String tgid, String targetid) throws DataAccessException {
			TGroup tg = get(tgid);
			if (tg == null)
				throw new DataAccessException(EC.TGROUP_DOES_NOT_EXIST);

			tg = _dataAccessor.addTGroupMember(tgid, targetid);
			if (tg != null)
				put(tgid, tg);
			_targets.updateTgroupIds();

			getTGroupMembers(tgid);

			return tg;
		}

		/**
		 * When the DB reports a non-negative count the group is read again from the DB into the
		 * cache; otherwise the cached group is returned unchanged.
		 */
		public TGroup removeTGroupMember(String tgid, String targetid) throws DataAccessException {
			TGroup tg = get(tgid);
			if (tg == null)
				throw new DataAccessException(EC.TGROUP_DOES_NOT_EXIST);

			int deletedNum = _dataAccessor.removeTGroupMember(tgid, targetid);
			if (deletedNum >= 0) {
				put(tgid, tg = _dataAccessor.getTGroup(tgid));
				_targets.updateTgroupIds();

				getTGroupMembers(tgid);
			}
			return tg;
		}

	}

	public class PresetCollection extends EntityCollection<Preset> {
		public PresetCollection() {
			super(Preset.class, GlobalPolicy.getLimit().presetLimit);
		}

		public void onDeviceRemoved(Device dev) {
		}

		public Preset[] dbGetAll() throws DataAccessException {
			return _dataAccessor.getPresets();
		}

		/**
		 * checkDuplicateName runs before each DB insert or update, so a duplicate is rejected
		 * before anything is written.
		 */
		public Preset dbAdd(Preset t) throws DataAccessException {
			checkDuplicateName(t);
			return _dataAccessor.add(t);
		}

		public Preset dbUpdate(Preset t) throws DataAccessException {
			checkDuplicateName(t);
			return _dataAccessor.modify(t);
		}

		public int dbRemove(String id) throws DataAccessException {
			return _dataAccessor.removePreset(id);
		}
	}

	/**
	 * Always SUCCESS; failures come back as a DataAccessException.
	 */
	public EC setTargetPermissions(String sessionId, String id, TargetPermByDev perm)
			throws DataAccessException {
		_ac.setTargetPermInBatch(id, perm);
		return EC.SUCCESS;
	}

	public EC setTargetGroupIds(String sessionId, String id, String[] tgroupIds)
			throws DataAccessException {
		_targets.setTargetGroupIds(id, tgroupIds);
		return EC.SUCCESS;
	}

	/**
	 * Receiver groups are not cached; the group is read before deletion so it can be returned, and
	 * null comes back if the DB reports a negative count.
	 */
	public RGroup removeRGroup(String sessionId, String rgid) throws DataAccessException {
		RGroup rg = _dataAccessor.getRGroup(rgid);
		if (_dataAccessor.removeRGroup(rgid) >= 0)
			return rg; // removed from DB
		else
			return null;
	}

	public RGroup[] getRGList(String sessionId) throws DataAccessException {
		return _dataAccessor.getRGList();
	}

	public RGroup getRGroup(String sessionId, String gid) throws DataAccessException {
		return _dataAccessor.getRGroup(gid);
	}

	public RGroup addRGroup(String sessionId, RGroup rgroup) throws DataAccessException {
		return _dataAccessor.addRGroup(rgroup);
	}

	public POJO_ReceiverShort[] getRGroupMembers(String sessionId, String rgid)
			throws DataAccessException {
		return _dataAccessor.getRGroupMembers(rgid);
	}

	public RGroup modifyRGroup(String sessionId, String id, RGroup rgroup)
			throws DataAccessException {
		return _dataAccessor.modifyRGroup(id, rgroup);
	}

	public RGroup addRGroupMember(String sessionId, String rgid, String rxid)
			throws DataAccessException {
		return _dataAccessor.addRGroupMember(rgid, rxid);
	}

	/**
	 * After removing a member, the group is read again from the DB to return its current state;
	 * null if the DB reports a negative count.
	 */
	public RGroup removeRGroupMember(String sessionId, String rgid, String rxid)
			throws DataAccessException {
		if (_dataAccessor.removeRGroupMember(rgid, rxid) >= 0)
			return _dataAccessor.getRGroup(rgid); // removed from DB
		else
			return null;
	}

	/* Target Group */

	public TGroup addTGroup(String sessionId, TGroup tgroup) throws DataAccessException {
		// The added event is posted only when the collection returns a group.
		TGroup tg = _targetGroups.add(tgroup);
		if (tg != null)
			_em.post(new TGroupEvent(KEEvent.ET_TGROUP_ADDED, tg));
		return tg;
	}

	public EC setTGroupPermissions(String sessionId, String tgid, TargetPermByDev devPerm)
			throws DataAccessException {
		_ac.setTGroupPermInBatch(tgid, devPerm);
		return EC.SUCCESS;
	}

	private TGroup _getTGroup(String gid) throws DataAccessException {
		return _targetGroups.get(gid);
	}

	public TGroup getTGroup(String sessionId, String gid) throws DataAccessException {
		return _getTGroup(gid);
	}

	/**
	 * Null when the group is unknown; otherwise its permissions are read in one batch.
	 */
	public FatTGroup getFatTGroup(String sessionId, String tgid) throws DataAccessException {
		FatTGroup ftg = new FatTGroup();

		ftg.tgroup = _getTGroup(tgid);
		if (ftg.tgroup == null)
			return null;
		else
			ftg.perm = _ac.getTGroupPermInBatch(tgid);

		return ftg;
	}

	public TGroup[] getTGList(String sessionId) throws DataAccessException {
		return _targetGroups.getAll();
	}

	public TGroup modifyTGroup(String sessionId, TGroup tgroup) throws DataAccessException {
		TGroup tg = _targetGroups.modify(tgroup);
		if (tg != null)
			_em.post(new TGroupEvent(KEEvent.ET_TGROUP_MODIFIED, tg));
		return tg;
	}

	public TGroup removeTGroup(String sessionId, String tgid) throws DataAccessException {
		TGroup tg = _targetGroups.remove(tgid);
		if (tg != null)
			_em.post(new TGroupEvent(KEEvent.ET_TGROUP_REMOVED, tg));
		return tg;
	}

	/**
	 * Member ids come from the cached group and are mapped to cached targets; ids without a cached
	 * target are dropped, so ids [a, b, c] with only a and c cached give two targets.
	 */
	public Target[] getTGroupMembers(String sessionId, String tgid) throws DataAccessException {
		TGroup tg = _getTGroup(tgid);

		if (tg == null)
			throw new DataAccessException(EC.TGROUP_DOES_NOT_EXIST);

		String[] members = tg.getMemberIds();
		Target[] result = new Target[members.length];
		int count = 0;
		for (String m : members) {
			Target t = _targets.get(m);
			if (t != null)
				result[count++] = t;
		}

		result = Arrays.copyOf(result, count);
		return result;
	}

	public TGroup addTGroupMember(String sessionId, String tgid, String targetid)
			throws DataAccessException {
		TGroup tg = _targetGroups.addTGroupMember(tgid, targetid);
		if (tg != null)
			_em.post(new TGroupEvent(KEEvent.ET_TGROUP_MODIFIED, tg));

		return tg;
	}

	public TGroup removeTGroupMember(String sessionId, String tgid, String targetid)
			throws DataAccessException {
		TGroup tg = _targetGroups.removeTGroupMember(tgid, targetid);
		if (tg != null)
			_em.post(new TGroupEvent(KEEvent.ET_TGROUP_MODIFIED, tg));

		return tg;
	}

	public EC setTGroupMembers(String sessionId, String tgid, String[] memberIds)
			throws DataAccessException {
		_targetGroups.setTGroupMembers(tgid, memberIds);

		return EC.SUCCESS;
	}

	/**
	 * The high byte of devType selects the kind; for example, 0x0203 & 0xFF00 = 0x0200 means
	 * receiver. A new device goes into the unmanaged map, while a known one only gets its version
	 * updated. Both get the new peer connection and a reset run-once flag. Devices that answer one
	 * scan hand-shake at once, so the map check and insert are synchronized on this manager.
	 */
	public synchronized Device deviceShout(DeviceVerInfo ver, KEConnectable devMsn) throws KEException {
		int devType = ver.devType & Device.DT_MASK;
		Device dev;
		boolean bNewFlag = false;
		// The hex string of the device id bytes is the key used in every device map.
		String devIdStr = Utils.hexToString(ver.devId);

		// 0x0100: transmitter, 0x0200: receiver
		if (devType == Device.DT_TX) {
			// The lookup covers managed and unmanaged devices, so a known device that reports
			// again keeps its object and state.
			dev = _getTransmitter(devIdStr);
			if (dev == null) {
				dev = new Transmitter(ver);

				bNewFlag = true;

				// put into unmanaged device collection
				addUnmanagedDevice(dev);
			}
		} else if (devType == Device.DT_RX) {
			dev = _getReceiver(devIdStr);
			if (dev == null) {
				dev = new Receiver(ver);
				bNewFlag = true;
				addUnmanagedDevice(dev);
			}
		} else {
			throw new KEException(EC.INPUT_MISSING_OR_INVALID, "Device type is not correct.");
		}

		// A new device was just built from ver, so only existing devices need the version update.
		if (!bNewFlag)
			dev.updateDeviceVer(ver); // update version
		dev.changePeer(devMsn);
		dev.setRunOnceCompleted(false);

		return dev;
	}

	/**
	 * getDevice covers managed and unmanaged devices of both kinds.
	 */
	public EC rebootDevice(String sessionId, String devId, int delay, boolean restoreDefault) {
		Device dev = getDevice(devId);
		if (dev == null) {
			LOG.debug("Trying to reboot a non-exist device(id={}, session={}", devId, sessionId);
			return EC.DEVICE_NOT_FOUND;
		}

		return dev.reboot(delay, restoreDefault);
	}

	/**
	 * Non-admins get per-user permissions in one batch, with the system default for targets they
	 * have no entry for; admins get a fixed default. Each permission is copied, narrowed by the
	 * target's own permission, and stored on the shared target as its active permission. Targets
	 * left with no access are skipped, and a missing user gives null.
	 */
	public Target[] getAccessibleTargets(String sessionId) {
		User u = _sm.getLoginUser(sessionId);
		if (u == null) {
			LOG.debug("Cannot find login user in sessionid {}", sessionId);
			return null;
		}

		TargetPermByUser perms = null;
		TargetPerm perm;
		Target[] targetList = new Target[this._targets.size()];
		TargetPerm defaultPerm;
		if (!u.isAdmin()) {
			perms = _ac.getUser2TargetActivePermsInBatch(u.getId());
			defaultPerm = new TargetPerm(Global.getSysConfiguration().getDefaultPerm());
		} else {
			defaultPerm = new TargetPerm((byte) 15);
		}

		int i = 0;
		for (Target t : _targets.getAll()) {
			if (!u.isAdmin()) {
				perm = null;
				if (perms != null)
					perm = perms.getTargetPerm(t.getId()); // it is not a cloned object

				if (perm == null) {
					perm = defaultPerm;
				}
			} else {
				perm = defaultPerm;
			}

			// A copy, so constrainsBy does not alter the per-user entry or the default shared by
			// every pass of the loop.
			TargetPerm clonedPerm = new TargetPerm(perm);
			clonedPerm.constrainsBy(t.getPerm());
			t.setActivePerm(clonedPerm.getPerm());

			if (!clonedPerm.isNoAccess()) {
				// Refreshes stream state only for targets that are returned.
				t.onTXChanged(Device.CHANGE_STREAMS);
				targetList[i++] = t;
			}
		}

		return Arrays.copyOf(targetList, i);
	}

	/***
	 * Only handles certain configuration for extender device.
	 */
	public void changeDeviceMode(Device device, int oldMode, String sessionId)
			throws DataAccessException {
		LOG.debug("Device {} is set to mode {} from mode {}", device.getId(), device.getMode(),
				oldMode);

		// Extender mode takes the device out of the managed set. For other modes, a change seen
		// before COMMAND_RESPONSE_TIME has passed since the last manager command is treated as
		// that command's answer, and the stamp is cleared; a later one makes the manager push its
		// global properties again. The mode-changed event is posted in every case.
		int mode = device.getMode();
		if (mode == Device.EXTENDER_MODE) {
			// Device become an extender
			if (device.isReceiver()) {
				changeRXToExtender((Receiver) device, sessionId);
			} else {
				changeTXToExtender((Transmitter) device, sessionId);
			}
		} else {
			long now = System.currentTimeMillis();
			if (now - device.getLastManagerCommand() < Device.COMMAND_RESPONSE_TIME) {
				device.setLastManagerCommand(0);
			} else {
				new GlobalPropertiesUpdater(device).update();
			}
		}
		// Notify that config of device has been changed.
		_em.postDeviceEvent(KEEvent.ET_DEVICE_WORKMODE_CHANGED, device);
	}

	/**
	 * A null managerIP keeps the device's manager address and port. changeDeviceMode runs only on
	 * a real mode change, but the DB sync always runs, and a DataAccessException is returned as
	 * its error code.
	 */
	public EC setDeviceMode(String sessionId, String devId, int mode, String managerIP, int managerPort) {
		Device dev;
		dev = getDevice(devId);
		if(dev==null)
			dev = getUnmanagedDevice(devId);
		if (dev == null)
			return EC.DEVICE_NOT_FOUND;

		try {
			int oldMode = dev.getMode();

			if(managerIP!=null) {
				dev.setManagerIP(managerIP);
				dev.setManagerPort(managerPort);
			}

			if (oldMode != mode) {
				dev.setMode(mode);

				DeviceManager.this.changeDeviceMode(dev, oldMode, sessionId);
			}

			DeviceManager.this.syncToDB(dev);

			return EC.SUCCESS;
		} catch (DataAccessException e) {
			e.printStackTrace();
			return e.getErrorCode();
		}
	}

	/**
	 * The dirty flag is cleared first, even for unmanaged devices, which are never written; DB
	 * errors are printed and swallowed.
	 */
	public void syncToDB(Device dev) {
		dev.setDirty(false);

		if(dev.isManaged()) try {
			if (dev.isReceiver())
				_receivers.dbUpdate((Receiver) dev);
			else
				_transmitters.dbUpdate((Transmitter) dev);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**** Device Event Listener ***/
	public void checkConfigChange(Device oldDev, Device newDev, int changeFlag) {
		// Each flag bit is handled on its own, so one report can post name, mode and IP events
		// together.
		LOG.debug("CheckConfigChange: changeFlag=0x{}", Integer.toHexString(changeFlag));

		if ((changeFlag & Device.CHANGE_NAME) != 0) {
			LOG.debug("Name changed from {} to {}", oldDev.getName(), newDev.getName());
			_em.postDeviceEvent(KEEvent.ET_DEVICE_NAME_CHANGED, newDev);
		}
		if ((changeFlag & Device.CHANGE_MODE) != 0) {
			try {
				// A mode change reported by the device has no session, so null is passed.
				changeDeviceMode(newDev, oldDev.getMode(), null);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
		if ((changeFlag & Device.CHANGE_ACTIVEIP) != 0) {
			_em.postDeviceEvent(KEEvent.ET_DEVICE_IP_CHANGED, newDev);
		}
		// A transmitter's name, mode or stream change refreshes each associated target, posts a
		// modified event and writes the target to the DB; one failed write does not stop the
		// others.
		if (!newDev.isReceiver()
				&& (changeFlag & (Device.CHANGE_NAME | Device.CHANGE_MODE | Device.CHANGE_STREAMS)) != 0) {
			Transmitter tx = (Transmitter) newDev;
			Map<String, Target> associatedTargets = tx.getAssociatedTargets();
			if (associatedTargets != null) {
				for (Target tgt : associatedTargets.values()) {
					if (tgt != null) {
						tgt.onTXChanged(changeFlag);
						tgt.onTXStatusChanged(tx);
						_em.post(new TargetEvent(KEEvent.ET_TARGET_MODIFIED, tgt));
						try {
							_targets.dbUpdate(tgt);
						} catch (DataAccessException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// The device itself is synced last, after its targets.
		syncToDB(newDev); // update DB
	}

	public void onConfigChanged(Device dev, byte[] ipAddr, int devMode, String devName) {
		try {
			// The arguments are not read here; the device's properties are re-read asynchronously,
			// and an IOException is printed.
			dev.asyncReadPropertiesFromDevice();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the device reports connection status.
	 */
	public void updateConnectedTargets(Target target, byte streams, byte mode) {
		// A bound target's byte is used as is, as a single entry for its one transmitter; an
		// unbound target's byte is split into one entry per TX slot.
		byte streamMode = ConnStatus.toStreamMode(mode);
		byte[] connectedStreams;

		if (target instanceof BoundTarget) // no streams in this byte
			connectedStreams = new byte[] { streams };
		else // with streams coded in this byte
			connectedStreams = Streams.mergeTXStreams(target, streams);

		for (int i = 0; i < connectedStreams.length; i++) {
			if (connectedStreams[i] == 0)
				continue;

			// Every TX slot with connected streams walks all targets linked to that transmitter,
			// since another target on the same transmitter shares its streams.
			Transmitter tx = target.getTX(i);

			Map<String, Target> associatedTargets = tx.getAssociatedTargets();
			if (associatedTargets == null)
				continue;

			for (Target tgt : associatedTargets.values()) {
				if (tgt == null)
					continue;

				// Only streams both connected and used by the target count; target streams 0b0011
				// with connected 0b0110 leave 0b0010.
				byte affectedStreams = (byte) (tgt.getStreams() & connectedStreams[i]);
				if (affectedStreams == 0)
					continue;

				// The mask walks bits 0 to STREAM_NUMBER-1. An unbound target updates only the
				// streams whose slot holds this transmitter, and mode 0 marks a stream AVAILABLE.
				byte mask = 1;
				boolean changed = false; // if at least one stream is changed.
				for (int j = 0; j < Streams.STREAM_NUMBER; j++) {
					if ((affectedStreams & mask) != 0) {
						// Set stream status of this target
						if ((tgt instanceof BoundTarget) || (tgt.getTX(j) == tx)) {
							byte connStatus;
							if (mode != 0) {
								connStatus = streamMode;
							} else
								connStatus = ConnStatus.AVAILABLE;

							tgt.updateConnStatus(j, connStatus);
							changed = true;
						}
					}

					mask <<= 1;
				}

				if (changed)
					_em.post(new TargetEvent(KEEvent.ET_TARGET_STATUS_CHANGED, tgt));
			}
		}
	}

	public void onTXStatusChanged(Transmitter tx, int event) {
		// Only back, lost and synced events affect target status.
		if (event == KEEvent.ET_DEVICE_BACK || event == KEEvent.ET_DEVICE_LOST
				|| event == KEEvent.ET_DEVICE_SYNCED) {
			Map<String, Target> associatedTargets = tx.getAssociatedTargets();
			if (associatedTargets != null) {
				for (Target tgt : associatedTargets.values()) {
					if (tgt != null)
						tgt.onTXStatusChanged(tx);
					_em.post(new TargetEvent(KEEvent.ET_TARGET_STATUS_CHANGED, tgt));
				}
			}
		}
	}

	public void unassociateSession(Device dev, LoginSession session) {
		_dsc.unassociate(dev, session);
	}

	public void associateSession(Device dev, LoginSession session) {
		_dsc.associate(dev, session);
	}

	public static void groupAction(final Device[] devices, final DeviceTask task) {
		groupAction(devices, task, false);
	}

	/**
	 * Null devices are skipped. With newThreads each device gets its own thread; otherwise the
	 * task goes to the global pool. The method returns without waiting for any task.
	 */
	public static void groupAction(final Device[] devices, final DeviceTask task, boolean newThreads) {
		ThreadPool tp = Global.getThreadPool();

		for (final Device dev : devices) {
			if (dev == null)
				continue;

			if (newThreads) {
				new Thread() {
					public void run() {
						task.call(dev);
					}
				}.start();
			} else {
				tp.dispatch(new Runnable() {
					@Override
					public void run() {
						task.call(dev);
					}
				});
			}
		}
	}

	/**
	 * Upgrade related firmware files for devices indicated in the list.
	 */
	public int upgrade(final String sessionId, final List<String> deviceIds, final boolean checkVersion,
			final InputStream stream) throws IOException, UpgradeException {
		// The firmware is parsed once and shared by every device task; an invalid file throws
		// before a task number is taken.
		final FWFile fwFile = new FWFile(stream);

		if (!fwFile.isValid())
			throw new UpgradeException(EC.INVALID_FILE);

		// Taken once, so each device task reports the number of the upgrade it belongs to.
		final int taskno = upgradeTaskNo.incrementAndGet();
		_em.log(new OtherEvent(KEEvent.ET_MANAGER_UPGRADE_FILE_RECEIVED), sessionId);

		Device[] devices = new Device[deviceIds.size()];
		int i = 0;
		// Unknown ids leave null slots, which groupAction skips.
		for(String id:deviceIds) {
			devices[i++] = getDevice(id);
		}

		// One new thread per device, each pausing 200 ms before upgrading; the task number is
		// returned at once, before any upgrade finishes.
		groupAction(devices, new DeviceTask() {
			@Override
			public EC call(Device dev) {
				LOG.debug("Start upgrading {}", dev.getActiveIPAddr().getHostAddress());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return dev.upgradeFirmware(fwFile, checkVersion, taskno);
			}
		}, true);

		LOG.debug("All upgrade tasks scheduled.");
		return taskno;
	}

	public EC setTxVql(String sessionId, String devId, int vql) {
		Transmitter tx;
		tx = _getTransmitter(devId);
		if (tx == null)
			return EC.DEVICE_NOT_FOUND;

		// video level
		VideoQualityMixer.VIDEO_LEVEL_PARA vqlPara = VideoQualityMixer.setVideoLevel((short) vql);
		// The level properties go through setTXProperties, which again handles an unknown or
		// offline transmitter and keeps manager-side keys separate.
		return setTXProperties(sessionId, devId, VideoQualityMixer.toProperties(vqlPara));
	}
}
