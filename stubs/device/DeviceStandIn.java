/*
 * Stand-in for a KVM-over-IP extender device, transmitter (TX) or receiver (RX), which is not
 * rebuilt here. It plays the device's side of the manager's device protocol as the manager's code
 * reads and writes it (messagequeue/*, messages/commands/Cmd*, devices/*), with its own framing
 * (device.Wire) and its own small state: its properties, its connections, its OSD session.
 *
 * What it does: connects to the manager's device port (TCP 9110, TLS with any certificate unless
 * --ssl=0, as the manager's --ssl=0), sends HANDSHAKE 0x0200 and HEARTBEAT 0x0218 every few
 * seconds; answers GET_PROPERTIES 0x0202 with its properties as Key=value\Key=value, applies
 * SET_PROPERTIES 0x0214 (and reports CONFIG_CHANGED 0x010E when Name, modeFlag or ipAddr changed),
 * answers CONNECT_TARGET 0x0238 / DISCONNECT_TARGET 0x023E and reports CONNECTION_START 0x0106 /
 * CONNECTION_END 0x0108, takes REBOOT 0x0230 (drops the link, reconnects after a pause), takes
 * UPGRADE 0x0234 chunks and answers 0x0235 after the last one (then reboots), notes
 * SESSION_EXPIRED 0x0110 and KECONFIG_CHANGED 0x0114; sends UPDATE_LOG 0x010C; as a receiver, logs
 * a user in on its on-screen display (LOGIN 0x0300, LOGOUT 0x0302, GET_AVAIL_TARGETS 0x0306,
 * GET_AVAIL_PRESETS 0x0308, GET_TX_PERMISSIONS 0x030A, SET_USER_PREFERENCES 0x030C,
 * CONNECT_PRESET 0x023A, DISCONNECT_PRESET 0x0240); listens on UDP (9000) for SCAN 0x0104, which
 * makes it connect (or hand-shake again); sends POWER_ON_SEEKING 0x0102 to the manager's UDP 9110.
 *
 * Command line (after a build both source roots compile into target/classes):
 *   java -cp target/classes device.DeviceStandIn --type=rx --id=0000000000000002 --name=RX1 \
 *        --manager=127.0.0.1:9110 --ssl=0 --udp=9001
 * then commands on stdin, answers printed: login [user [password]], logout, targets, presets,
 * perm <txId> <targetId>, prefs <Key=value\Key=value>, connectpreset <id>, disconnectpreset <id>,
 * log <type> <severity> <text>, start <targetId> [streams [mode]], end <targetId> [streams],
 * set <Key>=<value>, props, connections, seek, reboot [restore], status, quit.
 * Options: --type=tx|rx --id=<16 hex> --name= --manager=host:port --ssl=0|1 --udp=port (0: none)
 * --manager-udp=port --ip=a.b.c.d (reported address) --model=0..3 --hw=n --fw=n --heartbeat=s
 * --retry=ms --reboot-pause=ms --timeout=ms --wait-scan (connect only after a SCAN) --seek
 * (POWER_ON_SEEKING at each start) --prop=Key=value (repeatable) --quiet.
 * From a test: d = new DeviceStandIn("--type=rx", "--id=...", "--ssl=0"); d.start();
 * d.awaitHandshake(10000); d.login("administrator", "password"); ... d.stop();
 */
package device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class DeviceStandIn {
	public static final int POWER_ON_SEEKING = 0x0102;
	public static final int SCAN = 0x0104;
	public static final int CONNECTION_START = 0x0106;
	public static final int CONNECTION_END = 0x0108;
	public static final int UPDATE_LOG = 0x010c;
	public static final int CONFIG_CHANGED = 0x010e;
	public static final int SESSION_EXPIRED = 0x0110;
	public static final int KECONFIG_CHANGED = 0x0114;
	public static final int HANDSHAKE = 0x0200;
	public static final int GET_PROPERTIES = 0x0202;
	public static final int SET_PROPERTIES = 0x0214;
	public static final int HEARTBEAT = 0x0218;
	public static final int REBOOT = 0x0230;
	public static final int UPGRADE = 0x0234;
	public static final int CONNECT_TARGET = 0x0238;
	public static final int CONNECT_PRESET = 0x023a;
	public static final int DISCONNECT_TARGET = 0x023e;
	public static final int DISCONNECT_PRESET = 0x0240;
	public static final int LOGIN = 0x0300;
	public static final int LOGOUT = 0x0302;
	public static final int GET_AVAIL_TARGETS = 0x0306;
	public static final int GET_AVAIL_PRESETS = 0x0308;
	public static final int GET_TX_PERMISSIONS = 0x030a;
	public static final int SET_USER_PREFERENCES = 0x030c;

	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
	static {
		String[] n = { "POWER_ON_SEEKING", "SCAN", "CONNECTION_START", "CONNECTION_END", "UPDATE_LOG",
				"CONFIG_CHANGED", "SESSION_EXPIRED", "KECONFIG_CHANGED", "HANDSHAKE", "GET_PROPERTIES",
				"SET_PROPERTIES", "HEARTBEAT", "REBOOT", "UPGRADE", "CONNECT_TARGET", "CONNECT_PRESET",
				"DISCONNECT_TARGET", "DISCONNECT_PRESET", "LOGIN", "LOGOUT", "GET_AVAIL_TARGETS",
				"GET_AVAIL_PRESETS", "GET_TX_PERMISSIONS", "SET_USER_PREFERENCES" };
		int[] c = { POWER_ON_SEEKING, SCAN, CONNECTION_START, CONNECTION_END, UPDATE_LOG, CONFIG_CHANGED,
				SESSION_EXPIRED, KECONFIG_CHANGED, HANDSHAKE, GET_PROPERTIES, SET_PROPERTIES, HEARTBEAT,
				REBOOT, UPGRADE, CONNECT_TARGET, CONNECT_PRESET, DISCONNECT_TARGET, DISCONNECT_PRESET, LOGIN,
				LOGOUT, GET_AVAIL_TARGETS, GET_AVAIL_PRESETS, GET_TX_PERMISSIONS, SET_USER_PREFERENCES };
		for (int i = 0; i < c.length; i++)
			NAMES.put(c[i], n[i]);
	}
	// the manager's heartbeat time counts seconds from 2000-01-01 (CmdHeartBeat)
	private static final long SECONDS_1970_TO_2000 = 946684800L;
	// one item of GET_AVAIL_TARGETS and of the CONNECT_TARGET target: D8 S32 D1 D1 I2 A5[D8 D4] S64
	private static final int TXMAP_SLOTS = 5;

	// options
	private final boolean _rx;
	private final byte[] _id;
	private String _host = "127.0.0.1";
	private int _port = 9110;
	private boolean _ssl = true;
	private int _udpPort = 9000;
	private int _managerUdpPort = 9110;
	private byte[] _ip = { 127, 0, 0, 1 };
	private int _model = 0;
	private int _hwVersion = 1;
	private int _fwVersion = 1;
	private int _heartbeatMs = 5000;
	private int _retryMs = 3000;
	private int _rebootPauseMs = 2000;
	private int _timeoutMs = 10000;
	private boolean _waitScan = false;
	private boolean _seek = false;
	private boolean _quiet = false;

	// state
	private final Map<String, String> _initialProps = new LinkedHashMap<String, String>();
	private final Map<String, String> _props = new LinkedHashMap<String, String>();
	private final List<Wire.Frame> _received = new ArrayList<Wire.Frame>();
	private final List<Waiter> _waiters = new ArrayList<Waiter>();
	private final Map<String, Connection> _connections = new LinkedHashMap<String, Connection>();
	private volatile String _sessionId;
	private volatile boolean _handshakeDone;
	private volatile int _reboots;
	private volatile String _lastScan;
	private int _heartbeatSeq;
	private int _connectionSeq;
	private ByteArrayOutputStream _upgrade;
	private int _upgradeTotal;
	private int _upgradeNextSeq;
	private boolean _upgradeBad;
	private volatile byte[] _firmware;
	private volatile String _firmwareInfo;

	private volatile boolean _running;
	private volatile boolean _rebooting;
	private volatile boolean _restoreOnReboot;
	private boolean _scanned;
	private Socket _socket;
	private OutputStream _out;
	private final Object _writeLock = new Object();
	private final Object _linkLock = new Object();
	private DatagramSocket _udp;
	private Thread _linkThread;

	/**
	 * One connection of this receiver to a target, as it reported it.
	 */
	public static final class Connection {
		public final String targetId;
		public int streams;
		public final int mode;
		public final String sessionId;

		Connection(String targetId, int streams, int mode, String sessionId) {
			this.targetId = targetId;
			this.streams = streams;
			this.mode = mode;
			this.sessionId = sessionId;
		}

		public String toString() {
			return targetId + " streams=" + streams + " mode=" + mode + " session=" + sessionId;
		}
	}

	/**
	 * The manager's answer to one request of this device.
	 */
	public static final class Reply {
		public final int cmd;
		/** the return code, -1 when no answer came */
		public int rc = -1;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		/** what in the answer did not match the layout the manager's code defines, or null */
		public String fault;

		Reply(int cmd) {
			this.cmd = cmd;
		}

		public boolean answered() {
			return rc != -1;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(name(cmd) + " -> " + (answered() ? "rc=" + rc : "no answer"));
			if (!fields.isEmpty())
				sb.append(' ').append(fields);
			for (Map<String, String> item : items)
				sb.append("\n  ").append(item);
			if (fault != null)
				sb.append("\n  !! ").append(fault);
			return sb.toString();
		}
	}

	/**
	 * Waits for the response (request + 1), or for all chunks of a multi-packet response: each
	 * chunk is I2 sequence (0x8000 on the last) and V2 data; chunk 0 starts with the 4-byte total.
	 */
	private static final class Waiter {
		final int cmd;
		final boolean multi;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		int total = -1;
		int nextSeq = 0;
		boolean done;
		Wire.Frame plain;
		byte[] payload;
		String fault;

		Waiter(int cmd, boolean multi) {
			this.cmd = cmd;
			this.multi = multi;
		}

		/** true when complete */
		boolean offer(Wire.Frame f) {
			// a plain cmd+rc answer (an error, or a reply of a single-packet request)
			if (!multi || f.body.length == 4) {
				plain = f;
				return true;
			}
			try {
				Wire.In in = f.in();
				int seq = in.u2();
				byte[] chunk = in.v2();
				if (in.remaining() != 0)
					fault = "chunk with " + in.remaining() + " bytes after its data";
				int n = seq & 0x7fff;
				if (n != nextSeq)
					fault = "chunk " + n + " came where " + nextSeq + " was due";
				nextSeq = n + 1;
				int off = 0;
				if (n == 0) {
					total = ByteBuffer.wrap(chunk, 0, 4).getInt();
					off = 4;
				}
				data.write(chunk, off, chunk.length - off);
				if ((seq & 0x8000) == 0)
					return false;
				payload = data.toByteArray();
				if (payload.length != total)
					fault = "chunks carried " + payload.length + " bytes, chunk 0 announced " + total;
			} catch (RuntimeException e) {
				fault = "unreadable chunk: " + e;
				payload = data.toByteArray();
			}
			return true;
		}
	}

	public DeviceStandIn(String... options) {
		String type = null;
		String id = null;
		String name = null;
		List<String> props = new ArrayList<String>();
		for (String o : options) {
			int eq = o.indexOf('=');
			String key = eq < 0 ? o : o.substring(0, eq);
			String value = eq < 0 ? "" : o.substring(eq + 1);
			if (key.equals("--type"))
				type = value;
			else if (key.equals("--id"))
				id = value;
			else if (key.equals("--name"))
				name = value;
			else if (key.equals("--manager")) {
				int colon = value.lastIndexOf(':');
				_host = colon < 0 ? value : value.substring(0, colon);
				if (colon >= 0)
					_port = Integer.parseInt(value.substring(colon + 1));
			} else if (key.equals("--ssl"))
				_ssl = value.equals("1");
			else if (key.equals("--udp"))
				_udpPort = Integer.parseInt(value);
			else if (key.equals("--manager-udp"))
				_managerUdpPort = Integer.parseInt(value);
			else if (key.equals("--ip"))
				_ip = ipBytes(value);
			else if (key.equals("--model"))
				_model = Integer.parseInt(value) & 3;
			else if (key.equals("--hw"))
				_hwVersion = Integer.parseInt(value);
			else if (key.equals("--fw"))
				_fwVersion = Integer.parseInt(value);
			else if (key.equals("--heartbeat"))
				_heartbeatMs = Integer.parseInt(value) * 1000;
			else if (key.equals("--retry"))
				_retryMs = Integer.parseInt(value);
			else if (key.equals("--reboot-pause"))
				_rebootPauseMs = Integer.parseInt(value);
			else if (key.equals("--timeout"))
				_timeoutMs = Integer.parseInt(value);
			else if (key.equals("--wait-scan"))
				_waitScan = true;
			else if (key.equals("--seek"))
				_seek = true;
			else if (key.equals("--quiet"))
				_quiet = true;
			else if (key.equals("--prop"))
				props.add(value);
			else
				throw new IllegalArgumentException("unknown option " + o);
		}
		if (!"tx".equals(type) && !"rx".equals(type))
			throw new IllegalArgumentException("--type=tx or --type=rx is needed");
		if (id == null || !id.matches("[0-9A-Fa-f]{16}"))
			throw new IllegalArgumentException("--id=<16 hex digits> is needed");
		_rx = type.equals("rx");
		_id = Wire.unhex(id, 8);
		if (name == null)
			name = (_rx ? "RX-" : "TX-") + id.substring(12).toUpperCase();

		// the device's own settings, under the names the manager's Device/Transmitter/Receiver
		// read (devPropertyNames, txPropertyNames, rxProperties); booleans as 0/1
		String ip = ipString(_ip);
		String[] common = { "Name", name, "Description", "", "modeFlag", "0", "dhcpFlag", "0", "ipAddr", ip,
				"netmask", "255.255.255.0", "gw", "0.0.0.0", "ManagerIP", "", "ManagerPort", Integer.toString(_port),
				"PasswdEnFlag", "0", "VideoEnFlag", "1", "AudioEnFlag", "1", "USBEnFlag", "1", "RSEnFlag", "1",
				"Beeper", "1", "SerialNumber", Wire.hex(_id) };
		String[] own = _rx
				? new String[] { "TxVideoIP", "", "TxAudioIP", "", "TxUSBIP", "", "TxRSIP", "", "usbConnectionMode",
						"0", "RxVM", "0", "USBSecure", "0" }
				: new String[] { "Edid", "0", "VideoQty", "1", "ExeclusiveEn", "1", "OccupyEn", "1", "ShareEn", "1",
						"ViewOnlyEn", "1" };
		for (String[] list : new String[][] { common, own })
			for (int i = 0; i < list.length; i += 2)
				_initialProps.put(list[i], list[i + 1]);
		for (String p : props) {
			int eq = p.indexOf('=');
			if (eq <= 0)
				throw new IllegalArgumentException("--prop=Key=value expected, got " + p);
			put(_initialProps, p.substring(0, eq), p.substring(eq + 1));
		}
		_props.putAll(_initialProps);
	}

	/* ---------------- life cycle ---------------- */

	/**
	 * Opens the UDP port and starts connecting (at once, or on the first SCAN with --wait-scan).
	 */
	public void start() throws IOException {
		_running = true;
		if (_udpPort > 0) {
			_udp = new DatagramSocket(_udpPort);
			daemon("udp", new Runnable() {
				public void run() {
					udpLoop();
				}
			});
		}
		_linkThread = daemon("link", new Runnable() {
			public void run() {
				linkLoop();
			}
		});
		daemon("heartbeat", new Runnable() {
			public void run() {
				heartbeatLoop();
			}
		});
	}

	public void stop() {
		_running = false;
		if (_udp != null)
			_udp.close();
		closeLink();
		synchronized (_linkLock) {
			_linkLock.notifyAll();
		}
	}

	/**
	 * Waits until the manager answered the HANDSHAKE of the current link with rc 0.
	 */
	public boolean awaitHandshake(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (_linkLock) {
			while (!_handshakeDone) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				_linkLock.wait(left);
			}
		}
		return true;
	}

	/**
	 * Power cycle: the link drops, and after the reboot pause the device connects and hand-shakes
	 * again. restore puts its properties back to their start values.
	 */
	public void reboot(boolean restore) {
		log("rebooting" + (restore ? " to defaults" : ""));
		_restoreOnReboot = restore;
		_rebooting = true;
		closeLink();
	}

	private void linkLoop() {
		boolean seekDue = _seek;
		while (_running) {
			if (seekDue) {
				seekDue = false;
				try {
					powerOnSeeking();
				} catch (IOException e) {
					log("POWER_ON_SEEKING not sent: " + e);
				}
			}
			synchronized (_linkLock) {
				if (_waitScan && !_scanned) {
					waitQuietly(_linkLock, 1000);
					continue;
				}
			}
			Socket s;
			try {
				s = open();
			} catch (IOException e) {
				log("connect to " + _host + ":" + _port + (_ssl ? " (TLS)" : "") + " failed: " + e);
				synchronized (_linkLock) {
					waitQuietly(_linkLock, _retryMs);
				}
				continue;
			}
			try {
				InputStream in = s.getInputStream();
				synchronized (_writeLock) {
					_socket = s;
					_out = s.getOutputStream();
				}
				log("connected to " + _host + ":" + _port + (_ssl ? " (TLS)" : ""));
				sendHandshake();
				while (true)
					onFrame(Wire.read(in));
			} catch (Exception e) {
				if (_running && !_rebooting)
					log("link closed: " + e);
			}
			closeLink();
			if (!_running)
				break;
			if (_rebooting) {
				sleepQuietly(_rebootPauseMs);
				synchronized (_props) {
					if (_restoreOnReboot) {
						_props.clear();
						_props.putAll(_initialProps);
					}
				}
				synchronized (_connections) {
					_connections.clear();
				}
				_sessionId = null;
				synchronized (_linkLock) {
					_scanned = false;
				}
				seekDue = _seek;
				_reboots++;
				_rebooting = false;
				log("rebooted");
			} else {
				synchronized (_linkLock) {
					waitQuietly(_linkLock, _retryMs);
				}
			}
		}
	}

	private Socket open() throws IOException {
		InetSocketAddress addr = new InetSocketAddress(_host, _port);
		if (!_ssl) {
			Socket s = new Socket();
			s.connect(addr, _timeoutMs);
			s.setTcpNoDelay(true);
			return s;
		}
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new TrustAll() }, null);
			SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket();
			s.connect(addr, _timeoutMs);
			s.setSoTimeout(_timeoutMs);
			s.startHandshake();
			s.setSoTimeout(0);
			s.setTcpNoDelay(true);
			return s;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void closeLink() {
		Socket s;
		synchronized (_writeLock) {
			s = _socket;
			_socket = null;
			_out = null;
		}
		if (s != null)
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		synchronized (_linkLock) {
			_handshakeDone = false;
			_linkLock.notifyAll();
		}
		synchronized (_waiters) {
			for (Waiter w : _waiters)
				w.done = true;
			_waiters.clear();
			_waiters.notifyAll();
		}
	}

	private void heartbeatLoop() {
		while (_running) {
			sleepQuietly(_heartbeatMs);
			if (isConnected())
				try {
					long now = System.currentTimeMillis() / 1000 - SECONDS_1970_TO_2000;
					send(0, new Wire.Out(HEARTBEAT).i4(++_heartbeatSeq).i8(now).toBytes());
				} catch (IOException e) {
					log("HEARTBEAT not sent: " + e);
				}
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[2048];
		while (_running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				_udp.receive(p);
			} catch (IOException e) {
				if (_running)
					log("udp: " + e);
				continue;
			}
			Wire.Frame f = Wire.decode(p.getData(), p.getLength());
			if (f == null) {
				log("udp: " + p.getLength() + " bytes that are no frame from " + p.getAddress().getHostAddress());
				continue;
			}
			record(f);
			if (f.cmd() == SCAN)
				onScan(f, p.getAddress());
			else
				log("udp: unhandled " + name(f.cmd()) + " from " + p.getAddress().getHostAddress());
		}
	}

	/**
	 * SCAN (CmdScanDevices): I2 devType, I4 hw, I4 fw, D8 id, S32 name, D4 ip, I2 port of the
	 * manager. The manager's UDP side ignores answers to it (UdpProcessor), so the answer is the
	 * device's TCP link: it connects now, or hand-shakes again on the open link. The link keeps
	 * to --manager (this machine), whatever address the SCAN names.
	 */
	private void onScan(Wire.Frame f, InetAddress from) {
		String scan;
		try {
			Wire.In in = f.in();
			scan = String.format("devType=0x%04X hw=%d fw=%d id=%s name=%s ip=%s port=%d", in.u2(), in.i4(),
					in.i4(), Wire.hex(in.d(8)), in.s(32), ipString(in.d(4)), in.u2());
			if (in.remaining() != 0)
				scan += " (" + in.remaining() + " bytes more)";
		} catch (RuntimeException e) {
			scan = "unreadable (" + f.body.length + " bytes)";
		}
		_lastScan = scan + " from " + from.getHostAddress();
		log("<- SCAN " + _lastScan);
		synchronized (_linkLock) {
			_scanned = true;
			_linkLock.notifyAll();
		}
		if (isConnected())
			try {
				sendHandshake();
			} catch (IOException e) {
				log("HANDSHAKE not sent: " + e);
			}
	}

	/* ---------------- incoming frames ---------------- */

	private void onFrame(Wire.Frame f) throws IOException {
		if (f.skipped > 0)
			log("!! " + f.skipped + " stray bytes before a preamble");
		if (f.cmd() < 0) {
			log("!! frame without a command: " + f);
			return;
		}
		if (f.cmd() != HEARTBEAT + 1) {
			record(f);
			log("<- " + name(f.cmd()) + (f.isResponse() ? " rc=" + f.rc() : "") + " (" + f.body.length + " bytes)");
		}
		if (f.isResponse())
			onResponse(f);
		else
			onRequest(f);
	}

	private void onResponse(Wire.Frame f) {
		if (f.cmd() == HANDSHAKE + 1) {
			// R2 rc, then the manager's I2 devType (bit 0 set: this receiver needs no login),
			// I4 hw, I4 fw, D8 id, S32 name, D4 ip
			if (f.rc() == 0) {
				try {
					Wire.In in = f.in();
					in.skip(2);
					int type = in.u2();
					log(String.format("   manager devType=0x%04X hw=%d fw=%d id=%s name=%s ip=%s", type, in.i4(),
							in.i4(), Wire.hex(in.d(8)), in.s(32), ipString(in.d(4))));
					if (_rx)
						log("   login on the OSD " + ((type & 1) != 0 ? "not needed" : "needed"));
				} catch (RuntimeException e) {
					log("!! HANDSHAKE reply shorter than its layout: " + f.body.length + " bytes");
				}
				synchronized (_linkLock) {
					_handshakeDone = true;
					_linkLock.notifyAll();
				}
			}
			return;
		}
		if (f.cmd() == HEARTBEAT + 1)
			return;
		synchronized (_waiters) {
			for (Waiter w : _waiters) {
				if (w.cmd == f.cmd()) {
					if (w.offer(f)) {
						w.done = true;
						_waiters.remove(w);
						_waiters.notifyAll();
					}
					return;
				}
			}
		}
		log("!! response nobody waits for: " + name(f.cmd()));
	}

	private void onRequest(Wire.Frame f) throws IOException {
		int cmd = f.cmd();
		try {
			switch (cmd) {
			case GET_PROPERTIES:
				onGetProperties(f);
				break;
			case SET_PROPERTIES:
				onSetProperties(f);
				break;
			case CONNECT_TARGET:
				onConnectTarget(f);
				break;
			case DISCONNECT_TARGET:
				onDisconnectTarget(f);
				break;
			case REBOOT:
				onReboot(f);
				break;
			case UPGRADE:
				onUpgrade(f);
				break;
			case SESSION_EXPIRED:
				onSessionExpired(f);
				break;
			case KECONFIG_CHANGED: {
				// D1 change type, D1 0, V2 parameter; one way
				Wire.In in = f.in();
				log("   change type " + in.u1() + " (" + in.u1() + ") parameter " + Wire.hex(in.v2()));
				break;
			}
			default:
				log("!! request this device does not know: " + name(cmd));
			}
		} catch (RuntimeException e) {
			// mostly a body shorter than the layout the manager's command defines
			log("!! " + name(cmd) + " does not fit its layout (" + f.body.length + " bytes): " + e);
			reply(f, new Wire.Out(cmd + 1).i2(1).toBytes());
		}
	}

	/** GET_PROPERTIES: S0 selector ("G_all") -> R2 rc, S0 Key=value\Key=value */
	private void onGetProperties(Wire.Frame f) throws IOException {
		String selector = f.in().s0();
		if (!selector.equals("G_all"))
			log("   selector " + selector + " (all are sent)");
		reply(f, new Wire.Out(GET_PROPERTIES + 1).i2(0).s0(propertiesString()).toBytes());
	}

	/** SET_PROPERTIES: S0 Key=value\Key=value\ -> R2 rc */
	private void onSetProperties(Wire.Frame f) throws IOException {
		String text = f.in().s0();
		int rc = 0;
		boolean reportable = false;
		for (String section : text.split("\\\\")) {
			if (section.isEmpty())
				continue;
			int eq = section.indexOf('=');
			if (eq <= 0) {
				log("!! no Key=value: " + section);
				rc = 1;
				continue;
			}
			String key = section.substring(0, eq);
			String value = section.substring(eq + 1);
			String old;
			synchronized (_props) {
				old = put(_props, key, value);
			}
			log("   " + key + "=" + value + (old == null ? " (new)" : ""));
			if (!value.equals(old) && (key.equalsIgnoreCase("Name") || key.equalsIgnoreCase("modeFlag")
					|| key.equalsIgnoreCase("ipAddr")))
				reportable = true;
		}
		reply(f, new Wire.Out(SET_PROPERTIES + 1).i2(rc).toBytes());
		if (reportable)
			configChanged();
	}

	/**
	 * CONNECT_TARGET: D12 connectionId, D1 streams, D1 mode, the target (D8 id, S32 name,
	 * D1 activePerm, D1 streams, I2 typeNStatus, 5 x [D8 txId, D4 txIp], S64 altDesc), S32 sessionId.
	 */
	private void onConnectTarget(Wire.Frame f) throws IOException {
		Wire.In in = f.in();
		String connId = Wire.hex(in.d(12));
		int streams = in.u1();
		int mode = in.u1();
		byte[] targetId = in.d(8);
		String tname = in.s(32);
		int perm = in.u1();
		int tstreams = in.u1();
		int typeNStatus = in.u2();
		StringBuilder txs = new StringBuilder();
		for (int i = 0; i < TXMAP_SLOTS; i++)
			txs.append(i == 0 ? "" : ",").append(Wire.hex(in.d(8))).append('/').append(ipString(in.d(4)));
		String alt = in.s(64);
		String sid = in.s(32);
		log(String.format("   conn=%s streams=0x%02X mode=%d target=%s '%s' perm=%d tstreams=0x%02X type=0x%04X tx=%s"
				+ " alt='%s' session=%s", connId, streams, mode, Wire.hex(targetId), tname, perm, tstreams,
				typeNStatus, txs, alt, mask(sid)));
		if (in.remaining() != 0)
			log("!! " + in.remaining() + " bytes after the CONNECT_TARGET layout");
		if (!_rx) {
			log("!! a transmitter was asked to connect");
			reply(f, new Wire.Out(CONNECT_TARGET + 1).i2(1).toBytes());
			return;
		}
		synchronized (_connections) {
			Connection c = _connections.get(Wire.hex(targetId));
			int all = c == null ? streams : (c.streams | streams);
			_connections.put(Wire.hex(targetId), new Connection(Wire.hex(targetId), all, mode, sid));
		}
		reply(f, new Wire.Out(CONNECT_TARGET + 1).i2(0).toBytes());
		connectionStart(Wire.hex(targetId), streams, mode, sid);
	}

	/** DISCONNECT_TARGET: D8 targetId, D1 streams, S32 sessionId -> R2 rc */
	private void onDisconnectTarget(Wire.Frame f) throws IOException {
		Wire.In in = f.in();
		String targetId = Wire.hex(in.d(8));
		int streams = in.u1();
		String sid = in.s(32);
		log(String.format("   target=%s streams=0x%02X session=%s", targetId, streams, mask(sid)));
		int removed;
		synchronized (_connections) {
			Connection c = _connections.get(targetId);
			removed = c == null ? 0 : (c.streams & streams);
			if (c != null) {
				c.streams &= ~streams;
				if (c.streams == 0)
					_connections.remove(targetId);
			}
		}
		reply(f, new Wire.Out(DISCONNECT_TARGET + 1).i2(_rx ? 0 : 1).toBytes());
		if (removed != 0)
			connectionEnd(targetId, removed, sid);
	}

	/** REBOOT: I4 delay (s), D1 restore defaults; one way */
	private void onReboot(Wire.Frame f) {
		Wire.In in = f.in();
		final int delay = in.i4();
		final boolean restore = in.u1() != 0;
		log("   delay=" + delay + " restore=" + restore);
		daemon("reboot", new Runnable() {
			public void run() {
				sleepQuietly(Math.max(0, delay) * 1000L);
				reboot(restore);
			}
		});
	}

	/**
	 * UPGRADE chunk: I2 sequence (0x8000 on the last), V2 data; chunk 0 starts with the 4-byte total.
	 * Only the last chunk is answered (R2 rc), then the device restarts with the image. The image
	 * is one segment of the firmware file (util/FWFile): a 64-byte header (Model 16, Module 16,
	 * FWVersion 8, UPVersion 8, then little-endian Length, checksum, ecLength, 4 reserved) and
	 * ecLength bytes.
	 */
	private void onUpgrade(Wire.Frame f) throws IOException {
		Wire.In in = f.in();
		int seq = in.u2();
		byte[] chunk = in.v2();
		int n = seq & 0x7fff;
		int off = 0;
		if (n == 0) {
			_upgrade = new ByteArrayOutputStream();
			_upgradeBad = false;
			_upgradeNextSeq = 0;
			_upgradeTotal = ByteBuffer.wrap(chunk, 0, 4).getInt();
			off = 4;
		} else if (_upgrade == null) {
			log("!! UPGRADE chunk " + n + " without chunk 0");
			_upgrade = new ByteArrayOutputStream();
			_upgradeBad = true;
		}
		if (n != _upgradeNextSeq) {
			log("!! UPGRADE chunk " + n + " where " + _upgradeNextSeq + " was due");
			_upgradeBad = true;
		}
		_upgradeNextSeq = n + 1;
		_upgrade.write(chunk, off, chunk.length - off);
		if ((seq & 0x8000) == 0)
			return;

		byte[] image = _upgrade.toByteArray();
		_upgrade = null;
		String fault = null;
		if (_upgradeBad)
			fault = "chunks missing or out of order";
		else if (image.length != _upgradeTotal)
			fault = "got " + image.length + " bytes, chunk 0 announced " + _upgradeTotal;
		else if (image.length < 64)
			fault = "image shorter than its 64-byte header";
		else {
			String module = Wire.cstring(Arrays.copyOfRange(image, 16, 32));
			int ecLength = ByteBuffer.wrap(image, 56, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			// util/FWFile.getDeviceFile picks the segment whose module tag ends in R (receiver) or T
			if (!module.endsWith(_rx ? "R" : "T"))
				fault = "image for module " + module;
			else if (ecLength + 64 != image.length)
				fault = "header counts " + ecLength + " data bytes, " + (image.length - 64) + " came";
			else
				_firmwareInfo = "model=" + Wire.cstring(Arrays.copyOfRange(image, 0, 16)) + " module=" + module
						+ " version=" + Wire.cstring(Arrays.copyOfRange(image, 32, 40)) + " bytes=" + image.length;
		}
		if (fault != null)
			log("!! upgrade refused: " + fault);
		else
			log("   firmware " + _firmwareInfo);
		reply(f, new Wire.Out(UPGRADE + 1).i2(fault == null ? 0 : 1).toBytes());
		if (fault == null) {
			_firmware = image;
			daemon("burn", new Runnable() {
				public void run() {
					// let the answer leave before the link drops
					sleepQuietly(300);
					reboot(false);
				}
			});
		}
	}

	/** SESSION_EXPIRED: S32 sessionId, I2 reason; one way */
	private void onSessionExpired(Wire.Frame f) {
		Wire.In in = f.in();
		String sid = in.s(32);
		int reason = in.i2();
		log("   session " + mask(sid) + " reason " + reason);
		if (sid.equals(_sessionId)) {
			_sessionId = null;
			log("   the OSD user is logged out");
		}
	}

	/* ---------------- what the device sends on its own ---------------- */

	/** HANDSHAKE: I2 devType, I4 hw, I4 fw, D8 id, S32 name, D4 ip; answered when options bit 0 is 0 */
	private void sendHandshake() throws IOException {
		send(0, versionInfo(HANDSHAKE).toBytes());
	}

	private Wire.Out versionInfo(int cmd) {
		return new Wire.Out(cmd).i2((_rx ? 0x0200 : 0x0100) | _model).i4(_hwVersion).i4(_fwVersion).d(_id, 8)
				.s(getProperty("Name"), 32).d(_ip, 4);
	}

	/**
	 * POWER_ON_SEEKING over UDP to the manager (one way; it answers with a SCAN to this device's
	 * address). The body repeats the HANDSHAKE fields: the manager only takes frames longer than
	 * 18 bytes.
	 */
	public void powerOnSeeking() throws IOException {
		byte[] frame = Wire.encode(Wire.OPTION_NO_RESPONSE, versionInfo(POWER_ON_SEEKING).toBytes());
		DatagramPacket p = new DatagramPacket(frame, frame.length, new InetSocketAddress(_host, _managerUdpPort));
		if (_udp != null) {
			_udp.send(p);
		} else {
			DatagramSocket s = new DatagramSocket();
			try {
				s.send(p);
			} finally {
				s.close();
			}
		}
		log("-> POWER_ON_SEEKING to " + _host + ":" + _managerUdpPort);
	}

	/** CONFIG_CHANGED: D8 id, I4 mode, S32 name, D4 ip; one way */
	public void configChanged() throws IOException {
		int mode;
		try {
			mode = Integer.parseInt(getProperty("modeFlag"));
		} catch (NumberFormatException e) {
			mode = 0;
		}
		send(Wire.OPTION_NO_RESPONSE, new Wire.Out(CONFIG_CHANGED).d(_id, 8).i4(mode).s(getProperty("Name"), 32)
				.d(_ip, 4).toBytes());
	}

	/**
	 * Changes a setting on the device itself (its local menu) and reports CONFIG_CHANGED.
	 */
	public void setLocalProperty(String key, String value) throws IOException {
		synchronized (_props) {
			put(_props, key, value);
		}
		configChanged();
	}

	/**
	 * CONNECTION_START as the receiver reports a connection it made (D8 rxId, D8 targetId,
	 * D1 streams, D1 mode, D1 resultStreams, S32 sessionId); one way. Without a CONNECT_TARGET this
	 * is a connection the OSD user made; the current OSD session is given.
	 */
	public void connectionStart(String targetId, int streams, int mode) throws IOException {
		String sid = _sessionId == null ? "" : _sessionId;
		synchronized (_connections) {
			Connection c = _connections.get(targetId);
			_connections.put(targetId, new Connection(targetId, (c == null ? 0 : c.streams) | streams, mode, sid));
		}
		connectionStart(targetId, streams, mode, sid);
	}

	private void connectionStart(String targetId, int streams, int mode, String sid) throws IOException {
		send(Wire.OPTION_NO_RESPONSE, new Wire.Out(CONNECTION_START).d(_id, 8).d(Wire.unhex(targetId, 8), 8)
				.i1(streams).i1(mode).i1(streams).s(sid, 32).toBytes());
	}

	/**
	 * CONNECTION_END (D8 rxId, D8 targetId, D1 streams, S32 sessionId); one way.
	 */
	public void connectionEnd(String targetId, int streams) throws IOException {
		String sid = "";
		synchronized (_connections) {
			Connection c = _connections.get(targetId);
			if (c != null) {
				sid = c.sessionId;
				c.streams &= ~streams;
				if (c.streams == 0)
					_connections.remove(targetId);
			}
		}
		connectionEnd(targetId, streams, sid);
	}

	private void connectionEnd(String targetId, int streams, String sid) throws IOException {
		send(Wire.OPTION_NO_RESPONSE, new Wire.Out(CONNECTION_END).d(_id, 8).d(Wire.unhex(targetId, 8), 8)
				.i1(streams).s(sid, 32).toBytes());
	}

	/** UPDATE_LOG: I2 logType, I2 severity (2 info, 4 warning, 8 error), D8 devId, S32 sessionId, S0 text -> rc */
	public Reply updateLog(int logType, int severity, String text) throws IOException {
		return simple(request(new Wire.Out(UPDATE_LOG).i2(logType).i2(severity).d(_id, 8).s(session(), 32).s0(text)
				.toBytes(), false));
	}

	/* ---------------- the receiver's on-screen display ---------------- */

	/** LOGIN: S32 user, S32 password -> R2 rc, S32 sessionId, S0 preferences. An empty user: auto login. */
	public Reply login(String user, String password) throws IOException {
		Waiter w = request(new Wire.Out(LOGIN).s(user, 32).s(password, 32).toBytes(), false);
		Reply r = simple(w);
		if (r.rc == 0 && w.plain.body.length > 4) {
			r.fault = null;
			try {
				Wire.In in = w.plain.in();
				in.skip(2);
				String sid = in.s(32);
				r.fields.put("sessionId", sid);
				r.fields.put("preferences", in.s0());
				if (in.remaining() != 0)
					r.fault = in.remaining() + " bytes after the LOGIN reply layout";
				_sessionId = sid;
			} catch (RuntimeException e) {
				r.fault = "LOGIN reply shorter than R2 S32 S0: " + w.plain.body.length + " bytes";
			}
		} else if (r.rc == 0) {
			r.fault = "LOGIN reply without a session";
		}
		return r;
	}

	/** LOGOUT: S32 sessionId -> rc */
	public Reply logout() throws IOException {
		Reply r = simple(request(new Wire.Out(LOGOUT).s(session(), 32).toBytes(), false));
		if (r.rc == 0)
			_sessionId = null;
		return r;
	}

	/**
	 * GET_AVAIL_TARGETS: S32 sessionId -> chunks of R2 rc, A0 count, then per target D8 id, S32 name,
	 * D1 activePerm, D1 streams, I2 typeNStatus, 5 x [D8 txId, D4 txIp], S64 altDesc.
	 */
	public Reply targets() throws IOException {
		Waiter w = request(new Wire.Out(GET_AVAIL_TARGETS).s(session(), 32).toBytes(), true);
		Reply r = multi(w);
		if (w.payload != null && r.rc == 0) {
			try {
				Wire.In in = new Wire.In(w.payload);
				in.skip(2);
				int count = in.u2();
				for (int i = 0; i < count; i++) {
					Map<String, String> t = new LinkedHashMap<String, String>();
					t.put("id", Wire.hex(in.d(8)));
					t.put("name", in.s(32));
					t.put("activePerm", Integer.toString(in.u1()));
					t.put("streams", Integer.toString(in.u1()));
					t.put("typeNStatus", String.format("0x%04X", in.u2()));
					StringBuilder txs = new StringBuilder();
					for (int j = 0; j < TXMAP_SLOTS; j++)
						txs.append(j == 0 ? "" : ",").append(Wire.hex(in.d(8))).append('/').append(ipString(in.d(4)));
					t.put("txMap", txs.toString());
					t.put("altDesc", in.s(64));
					r.items.add(t);
				}
				if (in.remaining() != 0)
					r.fault = join(r.fault, in.remaining() + " bytes after " + count + " targets");
			} catch (RuntimeException e) {
				r.fault = join(r.fault, "target list shorter than its count: " + w.payload.length + " bytes");
			}
		}
		return r;
	}

	/** GET_AVAIL_PRESETS: S32 sessionId -> chunks of R2 rc, A0 count, then per preset D8 id, S32 name, S64 description */
	public Reply presets() throws IOException {
		Waiter w = request(new Wire.Out(GET_AVAIL_PRESETS).s(session(), 32).toBytes(), true);
		Reply r = multi(w);
		if (w.payload != null && r.rc == 0) {
			try {
				Wire.In in = new Wire.In(w.payload);
				in.skip(2);
				int count = in.u2();
				for (int i = 0; i < count; i++) {
					Map<String, String> p = new LinkedHashMap<String, String>();
					p.put("id", Wire.hex(in.d(8)));
					p.put("name", in.s(32));
					p.put("description", in.s(64));
					r.items.add(p);
				}
				if (in.remaining() != 0)
					r.fault = join(r.fault, in.remaining() + " bytes after " + count + " presets");
			} catch (RuntimeException e) {
				r.fault = join(r.fault, "preset list shorter than its count: " + w.payload.length + " bytes");
			}
		}
		return r;
	}

	/** GET_TX_PERMISSIONS: S32 sessionId, D8 txId, D8 targetId -> R2 rc, D1 activePerm */
	public Reply txPermissions(String txId, String targetId) throws IOException {
		Waiter w = request(new Wire.Out(GET_TX_PERMISSIONS).s(session(), 32).d(Wire.unhex(txId, 8), 8)
				.d(Wire.unhex(targetId, 8), 8).toBytes(), false);
		Reply r = simple(w);
		if (r.rc == 0) {
			r.fault = null;
			if (w.plain.body.length == 5)
				r.fields.put("activePerm", Integer.toString(w.plain.body[4] & 0xff));
			else
				r.fault = "GET_TX_PERMISSIONS reply of " + w.plain.body.length + " bytes, R2 D1 is 5";
		}
		return r;
	}

	/** SET_USER_PREFERENCES: S32 sessionId, S0 Key=value\Key=value (newPassword/oldPassword change it) -> rc */
	public Reply setUserPreferences(String prefs) throws IOException {
		return simple(request(new Wire.Out(SET_USER_PREFERENCES).s(session(), 32).s0(prefs).toBytes(), false));
	}

	/** CONNECT_PRESET: D12 connectionId, D8 presetId, S32 sessionId -> rc */
	public Reply connectPreset(String presetId) throws IOException {
		return simple(request(new Wire.Out(CONNECT_PRESET).d(connectionId(), 12).d(Wire.unhex(presetId, 8), 8)
				.s(session(), 32).toBytes(), false));
	}

	/** DISCONNECT_PRESET: D12 connectionId, D8 presetId, S32 sessionId -> rc */
	public Reply disconnectPreset(String presetId) throws IOException {
		return simple(request(new Wire.Out(DISCONNECT_PRESET).d(connectionId(), 12).d(Wire.unhex(presetId, 8), 8)
				.s(session(), 32).toBytes(), false));
	}

	/* ---------------- what a test reads ---------------- */

	public boolean isConnected() {
		synchronized (_writeLock) {
			return _out != null;
		}
	}

	public boolean isLinked() {
		return _handshakeDone;
	}

	public Map<String, String> getProperties() {
		synchronized (_props) {
			return new LinkedHashMap<String, String>(_props);
		}
	}

	/** case-insensitive, as the manager matches property names */
	public String getProperty(String key) {
		synchronized (_props) {
			for (Map.Entry<String, String> e : _props.entrySet())
				if (e.getKey().equalsIgnoreCase(key))
					return e.getValue();
		}
		return null;
	}

	/** every frame received (TCP and UDP) but the heartbeat replies, oldest first */
	public List<Wire.Frame> getReceived() {
		synchronized (_received) {
			return new ArrayList<Wire.Frame>(_received);
		}
	}

	public int countReceived(int cmd) {
		int n = 0;
		for (Wire.Frame f : getReceived())
			if (f.cmd() == cmd)
				n++;
		return n;
	}

	public Map<String, Connection> getConnections() {
		synchronized (_connections) {
			return new LinkedHashMap<String, Connection>(_connections);
		}
	}

	public String getSessionId() {
		return _sessionId;
	}

	public int getReboots() {
		return _reboots;
	}

	public String getLastScan() {
		return _lastScan;
	}

	/** the last image an upgrade delivered, or null */
	public byte[] getFirmware() {
		return _firmware;
	}

	public String getFirmwareInfo() {
		return _firmwareInfo;
	}

	/* ---------------- helpers ---------------- */

	private Waiter request(byte[] body, boolean multi) throws IOException {
		int cmd = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
		Waiter w = new Waiter(cmd + 1, multi);
		synchronized (_waiters) {
			_waiters.add(w);
		}
		try {
			send(0, body);
		} catch (IOException e) {
			synchronized (_waiters) {
				_waiters.remove(w);
			}
			throw e;
		}
		long end = System.currentTimeMillis() + _timeoutMs;
		synchronized (_waiters) {
			while (!w.done) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					_waiters.remove(w);
					break;
				}
				try {
					_waiters.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					_waiters.remove(w);
					break;
				}
			}
		}
		return w;
	}

	/** a reply that is R2 rc only */
	private Reply simple(Waiter w) {
		Reply r = new Reply(w.cmd - 1);
		if (w.plain != null) {
			r.rc = w.plain.rc();
			if (w.plain.body.length != 4)
				r.fault = "reply of " + w.plain.body.length + " bytes, R2 alone is 4";
		}
		return r;
	}

	private Reply multi(Waiter w) {
		Reply r = new Reply(w.cmd - 1);
		if (w.plain != null) {
			r.rc = w.plain.rc();
		} else if (w.payload != null) {
			r.rc = w.payload.length >= 2 ? ByteBuffer.wrap(w.payload).getShort() : -1;
			r.fault = w.fault;
		} else if (w.nextSeq > 0) {
			r.fault = join(w.fault, "only " + w.nextSeq + " chunks came, none marked last");
		}
		return r;
	}

	private void send(int options, byte[] body) throws IOException {
		int cmd = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
		synchronized (_writeLock) {
			if (_out == null)
				throw new IOException("not connected");
			_out.write(Wire.encode(options, body));
			_out.flush();
		}
		if (cmd != HEARTBEAT)
			log("-> " + name(cmd) + " (" + body.length + " bytes)");
	}

	private void reply(Wire.Frame request, byte[] body) throws IOException {
		if ((request.options & Wire.OPTION_NO_RESPONSE) != 0)
			return;
		send(0, body);
	}

	private void record(Wire.Frame f) {
		synchronized (_received) {
			_received.add(f);
		}
	}

	private String propertiesString() {
		StringBuilder sb = new StringBuilder();
		synchronized (_props) {
			for (Map.Entry<String, String> e : _props.entrySet())
				sb.append(sb.length() == 0 ? "" : "\\").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** sets key, matching an existing key case-insensitively; returns the old value */
	private static String put(Map<String, String> map, String key, String value) {
		for (Map.Entry<String, String> e : map.entrySet())
			if (e.getKey().equalsIgnoreCase(key))
				return e.setValue(value);
		map.put(key, value);
		return null;
	}

	private String session() {
		String s = _sessionId;
		return s == null ? "" : s;
	}

	private byte[] connectionId() {
		return ByteBuffer.allocate(12).put(_id).putInt(++_connectionSeq).array();
	}

	private static String join(String a, String b) {
		return a == null ? b : a + "; " + b;
	}

	private static String mask(String sid) {
		return sid.length() <= 6 ? sid : sid.substring(0, 6) + "...";
	}

	public static String name(int cmd) {
		String n = NAMES.get(cmd & ~1);
		if (n == null)
			return String.format("0x%04X", cmd);
		return (cmd & 1) != 0 ? n + " reply" : n;
	}

	private static byte[] ipBytes(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4)
			throw new IllegalArgumentException("a.b.c.d expected, got " + ip);
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
			b[i] = (byte) Integer.parseInt(parts[i]);
		return b;
	}

	private static String ipString(byte[] b) {
		return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
	}

	private void log(String msg) {
		if (!_quiet)
			System.out.println("[" + getProperty("Name") + "] " + msg);
	}

	private static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, "device-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void waitQuietly(Object lock, long ms) {
		try {
			lock.wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** TLS toward the manager's own certificate: every certificate is taken. */
	private static final class TrustAll extends X509ExtendedTrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/* ---------------- command line ---------------- */

	/**
	 * Runs one console command and returns what to print.
	 */
	public String command(String line) throws IOException {
		String[] w = line.trim().split("\\s+", 2);
		String verb = w[0];
		String rest = w.length > 1 ? w[1] : "";
		String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		if (verb.equals("login"))
			return login(a.length > 0 ? a[0] : "", a.length > 1 ? a[1] : "").toString();
		if (verb.equals("logout"))
			return logout().toString();
		if (verb.equals("targets"))
			return targets().toString();
		if (verb.equals("presets"))
			return presets().toString();
		if (verb.equals("perm") && a.length == 2)
			return txPermissions(a[0], a[1]).toString();
		if (verb.equals("prefs"))
			return setUserPreferences(rest).toString();
		if (verb.equals("connectpreset") && a.length == 1)
			return connectPreset(a[0]).toString();
		if (verb.equals("disconnectpreset") && a.length == 1)
			return disconnectPreset(a[0]).toString();
		if (verb.equals("log") && a.length >= 3) {
			String[] t = rest.split("\\s+", 3);
			return updateLog(Integer.parseInt(t[0]), Integer.parseInt(t[1]), t[2]).toString();
		}
		if (verb.equals("start") && a.length >= 1) {
			connectionStart(a[0], a.length > 1 ? Integer.decode(a[1]) : 0x3e, a.length > 2 ? Integer.decode(a[2]) : 0);
			return "CONNECTION_START sent";
		}
		if (verb.equals("end") && a.length >= 1) {
			connectionEnd(a[0], a.length > 1 ? Integer.decode(a[1]) : 0x3e);
			return "CONNECTION_END sent";
		}
		if (verb.equals("set") && rest.indexOf('=') > 0) {
			setLocalProperty(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
			return "CONFIG_CHANGED sent";
		}
		if (verb.equals("props"))
			return getProperties().toString();
		if (verb.equals("connections"))
			return getConnections().values().toString();
		if (verb.equals("seek")) {
			powerOnSeeking();
			return "POWER_ON_SEEKING sent";
		}
		if (verb.equals("reboot")) {
			reboot(rest.equals("restore"));
			return "rebooting";
		}
		if (verb.equals("status"))
			return "connected=" + isConnected() + " linked=" + isLinked() + " session=" + _sessionId + " reboots="
					+ _reboots + " lastScan=" + _lastScan + " firmware=" + _firmwareInfo;
		return "commands: login [user [password]], logout, targets, presets, perm <txId> <targetId>,"
				+ " prefs <Key=value\\...>, connectpreset <id>, disconnectpreset <id>, log <type> <severity> <text>,"
				+ " start <targetId> [streams [mode]], end <targetId> [streams], set <Key>=<value>, props,"
				+ " connections, seek, reboot [restore], status, quit";
	}

	public static void main(String[] args) throws Exception {
		final DeviceStandIn d = new DeviceStandIn(args);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				d.stop();
			}
		});
		d.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			if (line.equals("quit") || line.equals("exit")) {
				d.stop();
				return;
			}
			try {
				System.out.println(d.command(line));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		// no console (stdin closed): keep serving until killed
		d._linkThread.join();
	}
}
