/*
 * Keeps the in-memory list of receiver-to-target stream connections and keeps the device manager's
 * connected-target state and the event bus in step with it. Adding resolves the receiver, target
 * and user objects from the managers, stores the connection and posts a connect-started event.
 * Removing clears stream bits or whole entries and posts a single disconnect event. init must run
 * before add or remove, because it fetches the managers from Global and registers this object for
 * receiver events.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.Streams;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.events.ConnectionEvent;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.RXEvent;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.users.UserManager;
import com.google.common.eventbus.Subscribe;

import java.util.Vector;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ConnectionManager {
	private final static Logger LOG = Log.getLogger(ConnectionManager.class);
	/**
	 * Static counter shared by every instance; generateId increments it under the class lock.
	 */
	private static int _seq = 1;
	
	private DeviceManager _dm;
	private UserManager _um;
	private EventManager _em;
	/**
	 * Single calls on the Vector are synchronized by the Vector itself, but the multi-step edits
	 * in both remove methods also lock on this.
	 */
	private final Vector<StreamConnection> _connections = new Vector<StreamConnection>();
	
	public StreamConnection[] getAllConnections() {
		return _connections.toArray(new StreamConnection[0]);
	}
	
	public void init() {
		_dm = Global.getDeviceManager();
		_um = Global.getUserManager();
		_em = Global.getEventManager();
		_em.register(this);
	}
	
	/**
	 * Appends an eight-digit, zero-padded sequence to the receiver id, so rxId "R1" with _seq 42
	 * gives "R100000042".
	 */
	public static synchronized String generateId(StreamConnection conn) {
		return conn.getRxId() + String.format("%08d", _seq++);
	}
	
	/**
	 * If the target is not cached, nothing is added and no event is posted. A bound target gets
	 * one connection carrying the whole stream byte. Otherwise each nonzero entry of the
	 * per-stream array becomes its own connection. updateConnectedTargets is called once with the
	 * full streams value.
	 */
	public void add(String userId, String rxId, String targetId, byte streams, byte mode) {
		Target target = _dm._getTargetFromCache(targetId);
		if (target == null) {
			LOG.debug("Target {} is not found when adding a connection", targetId);
			return;
		}
		
		if (target.isBound()) {
			add(new StreamConnection(userId, rxId, targetId, streams, mode));
		}
		else {
			byte[] subStreams = Streams.mergeTXStreams(target, streams);
			for (int i = 0; i < Streams.STREAM_NUMBER; i++) {
				if (subStreams[i] != 0)
					add(new StreamConnection(userId, rxId, targetId, subStreams[i], mode));
			}
		}
		_dm.updateConnectedTargets(target, streams, mode);
	}
	
	private boolean _addConnection(StreamConnection conn) {
		return _connections.add(conn);
	}
	
	private StreamConnection _removeConnection(int idx) {
		return _connections.remove(idx);
	}
	
	/**
	 * Receiver, target and VQL are resolved before the connection is stored. The event is posted
	 * after the lock is released.
	 */
	public StreamConnection add(StreamConnection conn) {
		conn.setRx(_dm._getReceiver(conn.getRxId()));
		Target tgt = _dm._getTargetFromCache(conn.getTargetId());
		conn.setTarget(tgt);
		conn.calculateVql();
		
		if (conn.getUserId() != null)
			conn.setUser(_um._getUser(conn.getUserId()));
		else
			conn.setUser(null);
		
		synchronized (this){
			_addConnection(conn);
		}
		
		_em.post(new ConnectionEvent(KEEvent.ET_OPER_RX_CONNECT_STARTED, conn));
		return conn;
	}

	public StreamConnection[] getConnections(String sessionId){
	  return(_connections.toArray(new StreamConnection[0]));
	}
	  
	/**
	 * Walks backwards so that removing by index does not shift entries not yet visited. A
	 * connection holding 0x05 asked to drop 0x01 keeps 0x04 and stays alive. A connection holding
	 * 0x01 asked to drop 0x03 is removed, the request shrinks to 0x02, and the search continues.
	 * Only a fully removed connection triggers the event, and only the first such connection is
	 * reported.
	 */
	public void remove(String rxId, String targetId, byte streams) {
		StreamConnection firstConn = null;
		int i = 0;
		synchronized (this){
			for (i = _connections.size() - 1; i >= 0; i--) {
				StreamConnection conn = _connections.get(i);
				byte connStreams = conn.getStreams();
				byte xstreams = (byte) (connStreams & streams);
				
				if (rxId.equals(conn.getRxId()) && targetId.equals(conn.getTargetId()) && xstreams != 0) {
					if (connStreams == xstreams) {	// connection will be terminated
						if (firstConn == null)
							firstConn = conn;
						_removeConnection(i);
					}
					else {	// removing stream only, connection is alive
						connStreams &= ~xstreams;
						conn.setStreams(connStreams);
					}
					
					_dm.updateConnectedTargets(conn.getTarget(), xstreams, (byte) 0);
					
					if (xstreams == streams)
						break;
					else
						streams &= ~xstreams;
				}
			}
		}
		if (firstConn != null)
			_em.post(new ConnectionEvent(KEEvent.ET_OPER_RX_DISCONNECT, firstConn));
	}
	
	/**
	 * Removes every connection of the receiver. The first match collects the OR of the others'
	 * streams, so connections with 0x01 and 0x02 produce one event reporting 0x03.
	 */
	public void remove(String rxId) {
		StreamConnection firstConn = null;
		
		synchronized (this){
			for (int i = _connections.size() - 1; i >= 0; i--) {
				StreamConnection conn = _connections.get(i);
		
				if (rxId.equals(conn.getRxId())) {
					if (firstConn == null)
						firstConn = conn;
					else
						firstConn.setStreams((byte) (conn.getStreams() | firstConn.getStreams()));
					
					_removeConnection(i);
					_dm.updateConnectedTargets(conn.getTarget(), conn.getStreams(), (byte) 0);
				}
			}
		}
		if (firstConn != null)
			_em.post(new ConnectionEvent(KEEvent.ET_OPER_RX_DISCONNECT, firstConn));
	}

	@Subscribe
	public void onEvent(RXEvent e) {
		// Receiver events ET_DEVICE_POWEROFF and ET_DEVICE_CLOSE_OLD_SOCKET drop all connections of that device.
		if (e.getEventType() == KEEvent.ET_DEVICE_POWEROFF || e.getEventType() == KEEvent.ET_DEVICE_CLOSE_OLD_SOCKET) {
			Device dev = e.getDev();
			if (dev != null) {
				String devId = dev.getId();
				remove(devId);
			}
		}
	}
}
