/*
 * Jetty connection for one device socket that reads bytes, frames them into MessagePacket objects
 * and routes each one. handle() fills the input buffer and feeds KEParser, whose callbacks into
 * AppFrameHandler rebuild header and body and call onReceivePacket. Responses go to the
 * MessageExchange waiting for them; other packets go to KEProcessor, and any reply is queued
 * through KEGenerator and flushed in the same loop. AliveKeeper chooses idle-timeout actions, and
 * the attached NetConnectable is told of link events. Instances are registered with the global
 * device endpoints on creation and unregistered in onClose.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messages.COMMAND;
import com.obterel.KX.manager.messages.KEProcessor;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.BuffersFactory;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

@JsonIgnoreProperties({ "connector", "endPoint" })
public class AppConnection extends AbstractConnection implements
		AsyncConnection, MessageEventListener, NetIO {
	private final int _bufferSize = 64 * 1024; // complete package size limit,
												// too large also not good
	private static final Logger LOG = Log.getLogger(AppConnection.class);

	private List<String> _ipFilter = Global.getIpFilter();
	private String _remoteIP;
	// True when the peer address is on the global IP filter list; in this class it only suppresses
	// logging.
	private Boolean _filtered = false;
	// Set while closeEndPoint runs and left set by closeOldSocket; while it is set, any idle
	// expiry closes the connection without consulting AliveKeeper.
	private Boolean _closePending = false; // this is for avoid close after idle

	final Connector _connector;

	// R W on below need all sync
	private final Buffers _buffers = BuffersFactory.newBuffers(Buffers.Type.DIRECT,
			_bufferSize, Buffers.Type.INDIRECT, _bufferSize, Buffers.Type.INDIRECT, -1);
	private final KEParser _parser = new KEParser(_buffers, new AppFrameHandler());
	private final KEGenerator _generator;
	private final KEProcessor _processor = new KEProcessor();

	private final AliveKeeper _aliveKeeper;
	// Exchanges that were sent on this connection and still await a response; every access is
	// synchronised on the list itself.
	private final LinkedList<MessageExchange> _waitingList = new LinkedList<MessageExchange>();
	private NetConnectable _connectedDevice;
	private boolean _firstHeartBeatArrived = false;

	/**************************************
	 * AppConnection construction interface *
	 **************************************/
	public static AppConnection newAppConnection(Connector connector,
			EndPoint endpoint) {
		// Registering here pairs with the unregister in onClose.
		final AppConnection cn = new AppConnection(connector, endpoint);
		Global.getDevEndpoints().register(cn);
		return cn;
	}

	private AppConnection(Connector connector, EndPoint endpoint) {
		super(endpoint);
		this._remoteIP = endpoint.getRemoteAddr();
		if (_ipFilter.contains(_remoteIP)) {
			this._filtered = true;
		} else {
			this._filtered = false;
			LOG.debug("===> New connection from {} established",
					endpoint.getRemoteAddr());
		}

		_connector = connector;
		// AliveKeeper's constructor calls back into getConnector, getEndPoint and setMaxIdleTime,
		// so the connector, the endpoint and _filtered must already be set at this point.
		_aliveKeeper = new AliveKeeper(this);
		notifyHeartBeat();
		_generator = new KEGenerator(_buffers, endpoint);
	}

	public Connector getConnector() {
		return _connector;
	}

	@Override
	public void notifyHeartBeat() {
		// Only the first call is forwarded to setIdleCheck, which in turn acts only if the keeper
		// is not yet in heartbeat mode.
		if (!_firstHeartBeatArrived) {
			_firstHeartBeatArrived = true;
			_aliveKeeper.setIdleCheck();
		}
	}

	public void putInWaitingList(MessageExchange ex) {
		synchronized (_waitingList) {
			_waitingList.add(ex);
		}
	}

	public void removeFromWaitingList(MessageExchange ex) {
		synchronized (_waitingList) {
			_waitingList.remove(ex);
		}
	}

	@Override
	public void send(MessageExchange ex, MessagePacket msg) throws IOException {
		this.send(ex, msg, null, 0, 0);
	}

	public void send(MessageExchange ex, MessagePacket msg, byte[] buf,
			int offset, int length) throws IOException {
		// The exchange is queued before the bytes go out, so a reply that arrives quickly can
		// already find it.
		putInWaitingList(ex);
		this.send(msg, buf, offset, length);
	}

	public void send(byte[] buf, int offset, int length) throws IOException {
		this.send((MessagePacket) null, buf, offset, length);
	}

	@Override
	public void send(MessagePacket msg) throws IOException {
		this.send(msg, null, 0, 0);
	}

	// Every send overload ends here. On a write failure the connection is shut down, which
	// detaches the device and closes the endpoint, and the exception is still rethrown to the
	// caller.
	public void send(MessagePacket msg, byte[] buf, int offset, int length)
			throws IOException {
		try {
			if (msg != null && (msg.getCmd() != COMMAND.CMD_HEARTBEAT + 1)) {
				LOG.debug("Sending packet: cmd=0x{}  length={} ip={}",
						Integer.toHexString(msg.getCmd()), msg.getLength(),
						_endp.getRemoteAddr());
			}
			_generator.addFrameAndData(msg, buf, offset, length);
		} catch (IOException e) {
			e.printStackTrace();
			this.shutdown();
			throw e;
		}
	}

	// Every pending exchange is aborted with the given code and the list is emptied, so none is
	// left waiting after the socket closes.
	public void abortAllResponseWaiting(EC rc) {
		synchronized (_waitingList) {
			int size = _waitingList.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					MessageExchange ex = _waitingList.get(i);
					ex.abort(rc);
				}
				_waitingList.clear();
			}
		}
	}

	// Scans under the lock: invalid exchanges are dropped along the way, with the index stepped
	// back so the next entry is not skipped, and the first exchange that accepts the packet is
	// removed. Delivery happens after the lock is released; a packet that no exchange accepts is
	// dropped.
	public void dispatchResponsePacket(MessagePacket pkt) {
		MessageExchange matchedEx = null;
		synchronized (_waitingList) {
			if (_waitingList.size() > 0) {
				for (int i = 0; i < _waitingList.size(); i++) {
					MessageExchange ex = _waitingList.get(i);
					if (!ex.isValid()) {
						removeFromWaitingList(ex);
						i--;
					} else if (ex.accept(pkt)) {
						matchedEx = ex;
						removeFromWaitingList(ex);
						break;
					}
				}
			}
		}
		if (matchedEx != null) {
			matchedEx.onReceivePacket(pkt);
		}
	}

	@Override
	public int onReceivePacket(MessagePacket pkt) {

		if (pkt.getCmd() != COMMAND.CMD_HEARTBEAT) {
			LOG.debug("Received packet: cmd=0x{} length={} ip={}.",
					Integer.toHexString(pkt.getCmd()), pkt.getLength(),
					_endp.getRemoteAddr());
		}

		// Responses never reach KEProcessor; for requests, any reply is sent back at once and a
		// send failure is only printed.
		if (pkt.isResponse()) {
			dispatchResponsePacket(pkt);
			return 0;
		}

		MessagePacket response = _processor.process(pkt, this);
		if (response != null) {
			try {
				this.send(response);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public int onReceiveHeader(MessagePacket pkt) {
		return 0;
	}

    @Override
	public Connection handle() throws IOException {
		// When the global license check fails, idle checking is switched off and no input is read
		// at all.
		if (!Global.isLicensed()) {
			((AsyncEndPoint) _endp).setCheckForIdle(false);
			return this;
		}
		try {
			boolean progress = true;

			Buffer buf = _parser.prepareInputBuffer();

			// Repeats while any step moved data (bytes read and parsed, queued output flushed, or
			// the endpoint reporting progress) and stops after a pass that did nothing.
			while (progress) {
				progress = false;
				// Fill the request buffer with any available data.
				int filled = _endp.isInputShutdown() ? -1 : _endp.fill(buf);
				if (filled > 0) {
					// The first read after an idle expiry in heartbeat mode tells the device that
					// the link is back.
					if(_aliveKeeper.isNetBack())
						notifyDevice(NETEVENT.BACK);
					if (_parser.parseAvailable())
						progress = true;
				}

				// Flush response data
				if (_generator.flushBuffer() > 0)
					progress = true;

				// Flush the endpoint
				_endp.flush();
				Boolean hasProgressed = ((_endp instanceof AsyncEndPoint) && ((AsyncEndPoint) _endp)
						.hasProgressed());
				if (hasProgressed)
					progress = true;

			}
		} catch (IOException e) {
			// SSL and EOF errors leave the endpoint as it is, while any other IO error closes it;
			// all of them are rethrown to Jetty.
			if (e instanceof SSLException) {
				// the peer does not speak SSL on this connection
				LOG.info("Non-SSL connection detected.");
			} else if (!(e instanceof EofException)) {
				if (!_filtered) {
					LOG.warn("IO error when parsing input packet. {}",
							e.toString());
				}
				if (_endp.isOpen()) {
					closeEndPoint();
				}
			}
			throw e;
		} finally {
			// Buffers are handed back on every exit, normal or exceptional.
			_parser.returnBuffers();
			_generator.returnBuffer();
		}

		return this;
	}

	@Override
	public void onClose() {
		if (!_filtered) {
			LOG.debug("~~~~~~~~ onClose: Local closed(remote={}).",
					_endp.getRemoteAddr());
		}
		// Waiting exchanges fail with SOCKET_CLOSED before the device hears DISCONNECT and is
		// detached.
		this.abortAllResponseWaiting(EC.SOCKET_CLOSED);
		Global.getDevEndpoints().unregister(this);
		notifyDevice(NETEVENT.DISCONNECT);
		_connectedDevice = null;
	}

	@Override
	public void onInputShutdown() throws IOException {
		if (!_filtered) {
			LOG.debug("~~~~~~~~onInputShutdown");
		}

		this.closeEndPoint();
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public boolean isIdle() {
		return false;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		if (!_filtered) {
			LOG.debug("Max idle time is set to {}", maxIdleTime);
		}
		// A value of 0 switches idle checking off instead of setting a zero timeout.
		if (maxIdleTime == 0) { // disabled
			((AsyncEndPoint) _endp).setCheckForIdle(false);
		} else {
			try {
				_endp.setMaxIdleTime(maxIdleTime);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void notifyDevice(NETEVENT e) {
		if (_connectedDevice != null)
			_connectedDevice.onNetEvent(e);
	}

	// A pending close always means close. Otherwise AliveKeeper's bits decide, and a LOST bit is
	// passed on to the device first.
	public boolean checkCloseOnIdleExpired(long idleForMs) {
		if (_closePending)
			return true;
		int rc = _aliveKeeper.checkIdleExpired(idleForMs);
		if ((rc & AliveKeeper.IDLE_ACTION_LOST) != 0) {
			notifyDevice(NETEVENT.LOST);
		}
		return (rc & AliveKeeper.IDLE_ACTION_CLOSE) != 0;
	}

	@Override
	public void onIdleExpired(long idleForMs) {
		// Expiries that should not close are swallowed, so the socket stays open while retries are
		// counted.
		if (this.checkCloseOnIdleExpired(idleForMs)) {
			super.onIdleExpired(idleForMs);
		}
	}

	@JsonIgnore
	public NetConnectable getConnectedDevice() {
		return _connectedDevice;
	}


	// Requires a connected device; the field is not checked for null here.
	public String getConnectedDeviceId() {
		return _connectedDevice.getId();
	}

	@Override
	public void setConnectedDevice(NetConnectable connectedDevice) {
		// The previous device hears DISCONNECT only when it is cleared or replaced by one with the
		// same id; a device with another id is swapped in without that event.
		if (_connectedDevice != null) {
			String newDeviceId = null;
			if (connectedDevice != null)
				newDeviceId = connectedDevice.getId();
			if (newDeviceId == null
					|| getConnectedDeviceId().equals(newDeviceId)) {
				notifyDevice(NETEVENT.DISCONNECT);
			}
		}
		_connectedDevice = connectedDevice;
	}

	// ////////////////////////////////////////////////////////
	// helper class, used for parsing stream frame packets
	// and construct MessagePacket
	// ////////////////////////////////////////////////////////
	private class AppFrameHandler implements StreamFrameParser.StreamFrameHandler {
		/**
		 * Packet for the current frame, shared between retrieveSize and onReceivePacket and
		 * dropped by reset so the next frame starts fresh.
		 */
		MessagePacket _pkt = null;
		boolean _headerDone = false;

		public AppFrameHandler() {
			reset();
		}

		@Override
		public void reset() {
			_headerDone = false;
			if (_pkt != null) {
				_pkt = null;
			}
		}

		@Override
		public int onReceivePacket(List<StreamFrameParser.VCHAR> chunks) {
			// Chunk 1 is the header and chunk 2 the body, so nothing is delivered with fewer than
			// three chunks. The header is parsed here only if retrieveSize did not already do it
			// for this frame.
			if (chunks.size() < 3)
				return 0;

			if(!_headerDone)
				assembleHeader(chunks);

			StreamFrameParser.VCHAR body = chunks.get(2);
			_pkt.assembleBody(body._buf, body._begin, body._size);

			AppConnection.this.onReceivePacket(_pkt);
			return 0;
		}

		@Override
		public int retrieveSize(int n, List<StreamFrameParser.VCHAR> chunks) {
			// Parsing the header as soon as it is available tells the parser, through the packet
			// length, how many body bytes to wait for.
			if (chunks.size() < 2)
				return 0;

			assembleHeader(chunks);
			AppConnection.this.onReceiveHeader(_pkt);
			return _pkt.getLength();
		}

		private int assembleHeader(List<StreamFrameParser.VCHAR> chunks) {
			StreamFrameParser.VCHAR header = chunks.get(1);
			if (_pkt == null) {
				_pkt = new MessagePacket();
			}
			_pkt.assembleHeader(header._buf, header._begin, header._size);
			_headerDone = true;
			return 0;
		}
	}

	// The device hears NEWSOCKET and is detached, and the pending-close flag stays set, so the
	// next idle expiry closes this socket without AliveKeeper checks.
	public void closeOldSocket() {
		LOG.debug("Close old socket");
		notifyDevice(NETEVENT.NEWSOCKET);
		_connectedDevice = null;
		_closePending = true;
	}

	@Override
	public void shutdown() {
		LOG.debug("Call shutdown socket");
		// Clearing the device first sends it DISCONNECT before the endpoint closes.
		setConnectedDevice(null);
		this.closeEndPoint();

	}

	public void closeEndPoint() {
		// A failed close is retried once, and both failures are only logged as ignored; the
		// pending flag covers the close and is cleared afterwards.
		try {
			LOG.debug("Closing endpoint...(remote={}).", _endp.getRemoteAddr());
			_closePending = true;
			_endp.close();
		} catch (IOException e) {
			LOG.ignore(e);
			try {
				_endp.close();
			} catch (IOException e2) {
				LOG.ignore(e2);
			}
		}
		_closePending = false;
		LOG.debug("Endpoint was closed(remote={}).", _endp.getRemoteAddr());
	}

	@Override
	public String getRemoteAddr() {
		return _endp.getRemoteAddr();
	}

	@Override
	public String getLocalAddr() {
		return _endp.getLocalAddr();
	}

}
