/*
 * Stand-in for a KVM-over-IP extender device, transmitter (TX) or receiver (RX), which is not
 * rebuilt here. It plays the device's side of the manager's device protocol as the manager's code
 * reads and writes it (messages/commands/Cmd*, devices/*), with its own framing (device.Wire) and
 * its own small state: its properties, its connections, its on-screen (OSD) login session.
 *
 * It connects to the manager's device port (TLS with any certificate, or plain with --ssl=0, as
 * the manager's --ssl=0) from its own address (--ip), sends HANDSHAKE and a HEARTBEAT every 5 s;
 * answers GET_PROPERTIES, applies SET_PROPERTIES (and reports CONFIG_CHANGED when a value changed),
 * answers CONNECT_TARGET / DISCONNECT_TARGET and reports CONNECTION_START / CONNECTION_END, takes
 * REBOOT (drops the link and connects again a second later), takes UPGRADE chunks and answers the
 * last one (then runs the new firmware version after a reboot), forgets an OSD session on
 * SESSION_EXPIRED. It listens on UDP (--udp, on --ip) for SCAN, which makes it connect (with
 * --wait-scan) or hand-shake again, and can send POWER_ON_SEEKING to the manager's UDP port.
 * A receiver logs a user in on its OSD and makes the user's requests.
 *
 * Command line (both source roots compile into target/classes):
 *   java -cp target/classes device.DeviceStandIn --type=rx --id=0000000000000002 --ip=127.0.0.3
 * Options: --type=tx|rx --id=<16 hex digits> [--name=] [--manager=127.0.0.1:9110] [--ssl=0|1]
 * [--ip=127.0.0.1] [--udp=9000 (0: none)] [--fw=1] [--wait-scan]. --fw is the firmware version number,
 * major << 24 | minor << 16 | build, which the manager shows as a.bb.cc (16777236: 1.00.20).
 * Then commands on stdin: login [user [password]], logout, targets, presets, perm <txId> <targetId>,
 * prefs <Key=value\...>, connectpreset <id>, disconnectpreset <id>, log <type> <severity> <text>,
 * set <Key>=<value>, props, connections, seek, heartbeat, reboot, status, quit.
 */
package device;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class DeviceStandIn {
	static final int POWER_ON_SEEKING = 0x0102, SCAN = 0x0104, CONNECTION_START = 0x0106, CONNECTION_END = 0x0108,
			UPDATE_LOG = 0x010c, CONFIG_CHANGED = 0x010e, SESSION_EXPIRED = 0x0110, HANDSHAKE = 0x0200,
			GET_PROPERTIES = 0x0202, SET_PROPERTIES = 0x0214, HEARTBEAT = 0x0218, REBOOT = 0x0230, UPGRADE = 0x0234,
			CONNECT_TARGET = 0x0238, CONNECT_PRESET = 0x023a, DISCONNECT_TARGET = 0x023e, DISCONNECT_PRESET = 0x0240,
			LOGIN = 0x0300, LOGOUT = 0x0302, GET_AVAIL_TARGETS = 0x0306, GET_AVAIL_PRESETS = 0x0308,
			GET_TX_PERMISSIONS = 0x030a, SET_USER_PREFERENCES = 0x030c;
	private static final int TIMEOUT = 10000;
	// the manager's heartbeat time counts seconds from 2000-01-01 (CmdHeartBeat)
	private static final long SECONDS_1970_TO_2000 = 946684800L;

	private final boolean _rx;
	private final byte[] _id;
	private String _host = "127.0.0.1";
	private int _port = 9110;
	private boolean _ssl = true;
	private String _ip = "127.0.0.1";
	private int _udpPort = 9000;
	private int _fw = 1;
	private boolean _waitScan;

	private final Map<String, String> _defaults = new LinkedHashMap<String, String>();
	private final Map<String, String> _props = new LinkedHashMap<String, String>();
	/** target id -> connected streams */
	private final Map<String, Integer> _connections = new LinkedHashMap<String, Integer>();
	private volatile String _sessionId;
	private volatile boolean _running, _linked, _scanned, _rebooting, _restore;
	private volatile int _reboots;
	private volatile byte[] _firmware;
	private ByteArrayOutputStream _upgrade;
	private int _heartbeatSeq, _connectionSeq;

	private Socket _socket;
	private volatile OutputStream _out;
	private DatagramSocket _udp;
	private final Object _requestLock = new Object();
	private volatile Pending _pending;

	/** the manager's answer to one request of this device */
	public static final class Reply {
		public final int rc;
		public final Map<String, String> values = new LinkedHashMap<String, String>();
		/** the rest of the answer, after the return code */
		final Wire.In in;

		Reply(byte[] answer) {
			in = new Wire.In(answer);
			rc = in.i2();
		}

		public String toString() {
			return "rc=" + rc + (values.isEmpty() ? "" : " " + values);
		}
	}

	/** a request waiting for its response (request + 1), or for all chunks of a multi-packet one */
	private static final class Pending {
		final int cmd;
		final boolean multi;
		final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		byte[] answer;

		Pending(int cmd, boolean multi) {
			this.cmd = cmd;
			this.multi = multi;
		}
	}

	public DeviceStandIn(String... options) {
		String type = "", id = "", name = null;
		for (String o : options) {
			String value = o.substring(o.indexOf('=') + 1);
			if (o.startsWith("--type="))
				type = value;
			else if (o.startsWith("--id="))
				id = value;
			else if (o.startsWith("--name="))
				name = value;
			else if (o.startsWith("--manager=")) {
				_host = value.substring(0, value.lastIndexOf(':'));
				_port = Integer.parseInt(value.substring(value.lastIndexOf(':') + 1));
			} else if (o.startsWith("--ssl="))
				_ssl = value.equals("1");
			else if (o.startsWith("--ip="))
				_ip = value;
			else if (o.startsWith("--udp="))
				_udpPort = Integer.parseInt(value);
			else if (o.startsWith("--fw="))
				_fw = Integer.parseInt(value);
			else if (o.equals("--wait-scan"))
				_waitScan = true;
			else
				throw new IllegalArgumentException("unknown option " + o);
		}
		if (!type.matches("tx|rx") || !id.matches("[0-9A-Fa-f]{16}"))
			throw new IllegalArgumentException("--type=tx|rx and --id=<16 hex digits> are needed");
		_rx = type.equals("rx");
		_id = Wire.unhex(id, 8);
		// the settings under the names the manager's Device, Transmitter and Receiver read
		String[] all = { "Name", name != null ? name : type.toUpperCase() + "-" + id.substring(12), "Description", "",
				"modeFlag", "0", "dhcpFlag", "0", "ipAddr", _ip, "netmask", "255.0.0.0", "gw", "0.0.0.0", "ManagerIP",
				"", "ManagerPort", Integer.toString(_port), "VideoEnFlag", "1", "AudioEnFlag", "1", "USBEnFlag", "1",
				"RSEnFlag", "1", "Beeper", "1", "SerialNumber", Wire.hex(_id) };
		String[] own = _rx ? new String[] { "usbConnectionMode", "0", "RxVM", "0", "USBSecure", "0" }
				: new String[] { "Edid", "0", "VideoQty", "1", "ExeclusiveEn", "1", "OccupyEn", "1", "ShareEn", "1",
						"ViewOnlyEn", "1" };
		for (String[] list : new String[][] { all, own })
			for (int i = 0; i < list.length; i += 2)
				_defaults.put(list[i], list[i + 1]);
		_props.putAll(_defaults);
	}

	/* ---------------- life cycle ---------------- */

	public void start() throws IOException {
		_running = true;
		if (_udpPort > 0) {
			_udp = new DatagramSocket(new InetSocketAddress(_ip, _udpPort));
			daemon(new Runnable() {
				public void run() {
					udpLoop();
				}
			});
		}
		daemon(new Runnable() {
			public void run() {
				linkLoop();
			}
		});
		daemon(new Runnable() {
			public void run() {
				while (_running) {
					sleep(5000);
					try {
						if (_linked)
							heartbeat();
					} catch (IOException e) {
						log("heartbeat: " + e);
					}
				}
			}
		});
	}

	public void stop() {
		_running = false;
		if (_udp != null)
			_udp.close();
		closeLink();
	}

	/** waits until the manager answered the HANDSHAKE of the current link */
	public synchronized boolean awaitHandshake(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!_linked && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return _linked;
	}

	/** power cycle: the link drops and comes back a second later; restore: with the start settings */
	public void reboot(boolean restore) {
		_restore = restore;
		_rebooting = true;
		closeLink();
	}

	private void linkLoop() {
		while (_running) {
			synchronized (this) {
				if (_waitScan && !_scanned) {
					waitQuietly(1000);
					continue;
				}
			}
			try {
				Socket s = open();
				InputStream in = s.getInputStream();
				synchronized (this) {
					_socket = s;
					_out = s.getOutputStream();
				}
				log("connected to " + _host + ":" + _port + (_ssl ? " (TLS)" : ""));
				sendHandshake();
				while (true)
					onFrame(Wire.read(in));
			} catch (Exception e) {
				if (_running && !_rebooting)
					log("link: " + e);
			}
			closeLink();
			sleep(1000);
			if (_rebooting) {
				synchronized (this) {
					if (_restore)
						_props.putAll(_defaults);
					_connections.clear();
					_sessionId = null;
					_reboots++;
					_rebooting = false;
				}
				log("rebooted");
			}
		}
	}

	private Socket open() throws Exception {
		Socket s;
		if (_ssl) {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new TrustAll() }, null);
			s = ctx.getSocketFactory().createSocket();
		} else {
			s = new Socket();
		}
		s.bind(new InetSocketAddress(_ip, 0));
		s.connect(new InetSocketAddress(_host, _port), TIMEOUT);
		if (_ssl)
			((SSLSocket) s).startHandshake();
		return s;
	}

	private void closeLink() {
		Socket s;
		synchronized (this) {
			s = _socket;
			_socket = null;
			_out = null;
			_linked = false;
			notifyAll();
		}
		if (s != null)
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		Pending p = _pending;
		if (p != null)
			synchronized (p) {
				p.notifyAll();
			}
	}

	private void udpLoop() {
		byte[] buf = new byte[2048];
		while (_running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				_udp.receive(p);
				Wire.Frame f = Wire.read(new ByteArrayInputStream(buf, 0, p.getLength()));
				log("<- udp 0x" + Integer.toHexString(f.cmd()) + " from " + p.getAddress().getHostAddress());
				if (f.cmd() != SCAN)
					continue;
				synchronized (this) {
					_scanned = true;
					notifyAll();
				}
				if (_linked)
					sendHandshake();
			} catch (IOException e) {
				if (_running)
					log("udp: " + e);
			}
		}
	}

	/* ---------------- what the manager sends ---------------- */

	private void onFrame(Wire.Frame f) throws IOException {
		int cmd = f.cmd();
		if (cmd != HEARTBEAT + 1 && cmd != UPGRADE)
			log("<- 0x" + Integer.toHexString(cmd) + " (" + f.body.length + " bytes)");
		if ((cmd & 1) != 0) {
			onResponse(f);
			return;
		}
		Wire.In in = f.in();
		switch (cmd) {
		case GET_PROPERTIES:
			send(0, new Wire.Out(cmd + 1).i2(0).s0(properties()).toBytes());
			return;
		case SET_PROPERTIES: {
			// S0 Key=value\Key=value\ ; names match case-insensitively, as the manager matches them
			boolean changed = false;
			for (String kv : in.s0().split("\\\\")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					changed |= !kv.substring(eq + 1).equals(put(kv.substring(0, eq), kv.substring(eq + 1)));
			}
			send(0, new Wire.Out(cmd + 1).i2(0).toBytes());
			if (changed)
				configChanged();
			return;
		}
		case CONNECT_TARGET: {
			// D12 connectionId, D1 streams, D1 mode, the target (D8 id and 160 bytes more), S32 sessionId
			in.d(12);
			int streams = in.u1();
			int mode = in.u1();
			byte[] target = in.d(8);
			in.d(160);
			String sid = in.s(32);
			if (_rx)
				synchronized (this) {
					Integer had = _connections.get(Wire.hex(target));
					_connections.put(Wire.hex(target), streams | (had == null ? 0 : had));
				}
			send(0, new Wire.Out(cmd + 1).i2(_rx ? 0 : 1).toBytes());
			if (_rx)
				send(Wire.NO_RESPONSE, new Wire.Out(CONNECTION_START).d(_id, 8).d(target, 8).i1(streams).i1(mode)
						.i1(streams).s(sid, 32).toBytes());
			return;
		}
		case DISCONNECT_TARGET: {
			// D8 targetId, D1 streams, S32 sessionId
			byte[] target = in.d(8);
			int streams = in.u1();
			String sid = in.s(32);
			Integer had;
			synchronized (this) {
				had = _connections.remove(Wire.hex(target));
				if (had != null && (had & ~streams) != 0)
					_connections.put(Wire.hex(target), had & ~streams);
			}
			send(0, new Wire.Out(cmd + 1).i2(0).toBytes());
			if (had != null && (had & streams) != 0)
				send(Wire.NO_RESPONSE, new Wire.Out(CONNECTION_END).d(_id, 8).d(target, 8).i1(had & streams).s(sid, 32)
						.toBytes());
			return;
		}
		case REBOOT: {
			// I4 delay (s), D1 restore the start settings; one way
			final int delay = in.i4();
			final boolean restore = in.u1() != 0;
			daemon(new Runnable() {
				public void run() {
					sleep(delay * 1000L);
					reboot(restore);
				}
			});
			return;
		}
		case UPGRADE:
			onUpgrade(in);
			return;
		case SESSION_EXPIRED:
			// S32 sessionId, I2 reason; one way
			if (in.s(32).equals(_sessionId))
				_sessionId = null;
			return;
		default:
			log("   not known here");
			send(0, new Wire.Out(cmd + 1).i2(1).toBytes());
		}
	}

	/**
	 * UPGRADE chunk: I2 sequence (0x8000 on the last), V2 data; chunk 0 starts with the I4 total.
	 * The image is one segment of the firmware file (util/FWFile): a 64-byte header (Model 16,
	 * Module 16, FWVersion 8, ...) and its data. Only the last chunk is answered; then the device
	 * restarts with the image's version (the version text after its first character, a.bb.cc).
	 */
	private void onUpgrade(Wire.In in) throws IOException {
		int seq = in.u2();
		byte[] chunk = in.v2();
		if ((seq & 0x7fff) == 0)
			_upgrade = new ByteArrayOutputStream();
		if (_upgrade == null)
			return;
		_upgrade.write(chunk, (seq & 0x7fff) == 0 ? 4 : 0, chunk.length - ((seq & 0x7fff) == 0 ? 4 : 0));
		if ((seq & 0x8000) == 0)
			return;
		final byte[] image = _upgrade.toByteArray();
		_upgrade = null;
		String module = image.length < 64 ? "" : Wire.cstring(Arrays.copyOfRange(image, 16, 32));
		boolean ok = module.endsWith(_rx ? "R" : "T");
		send(0, new Wire.Out(UPGRADE + 1).i2(ok ? 0 : 1).toBytes());
		log("   firmware of " + image.length + " bytes for " + module + (ok ? "" : ": refused"));
		if (!ok)
			return;
		_firmware = image;
		try {
			String[] v = Wire.cstring(Arrays.copyOfRange(image, 32, 40)).substring(1).split("\\.");
			_fw = (Integer.parseInt(v[0]) << 24) | (Integer.parseInt(v[1]) << 16) | Integer.parseInt(v[2]);
		} catch (RuntimeException e) {
			log("   version unreadable, kept");
		}
		daemon(new Runnable() {
			public void run() {
				sleep(300);
				reboot(false);
			}
		});
	}

	private void onResponse(Wire.Frame f) {
		if (f.cmd() == HANDSHAKE + 1) {
			synchronized (this) {
				_linked = f.in().i2() == 0;
				notifyAll();
			}
			return;
		}
		Pending p = _pending;
		if (p == null || p.cmd != f.cmd())
			return;
		byte[] b = Arrays.copyOfRange(f.body, 2, f.body.length);
		synchronized (p) {
			if (!p.multi || b.length == 2) {
				p.answer = b;
			} else {
				// I2 sequence (0x8000 on the last), V2 data; chunk 0 starts with the I4 total
				Wire.In in = new Wire.In(b);
				int seq = in.u2();
				byte[] chunk = in.v2();
				int skip = (seq & 0x7fff) == 0 ? 4 : 0;
				p.chunks.write(chunk, skip, chunk.length - skip);
				if ((seq & 0x8000) != 0)
					p.answer = p.chunks.toByteArray();
			}
			p.notifyAll();
		}
	}

	/* ---------------- what the device sends on its own ---------------- */

	private void sendHandshake() throws IOException {
		send(0, versionInfo(HANDSHAKE));
	}

	/** I2 devType, I4 hw, I4 fw, D8 id, S32 name, D4 ip */
	private byte[] versionInfo(int cmd) {
		return new Wire.Out(cmd).i2(_rx ? 0x0200 : 0x0100).i4(1).i4(_fw).d(_id, 8).s(getProperty("Name"), 32)
				.d(ip(), 4).toBytes();
	}

	/** HEARTBEAT: I4 sequence, I8 time -> rc */
	public int heartbeat() throws IOException {
		long now = System.currentTimeMillis() / 1000 - SECONDS_1970_TO_2000;
		return request(new Wire.Out(HEARTBEAT).i4(++_heartbeatSeq).i8(now), false).rc;
	}

	/** POWER_ON_SEEKING to the manager's UDP port, with the HANDSHAKE fields; one way */
	public void powerOnSeeking() throws IOException {
		byte[] frame = Wire.encode(Wire.NO_RESPONSE, versionInfo(POWER_ON_SEEKING));
		_udp.send(new DatagramPacket(frame, frame.length, new InetSocketAddress(_host, _port)));
	}

	/** a change made on the device itself, reported with CONFIG_CHANGED */
	public void setLocalProperty(String key, String value) throws IOException {
		put(key, value);
		configChanged();
	}

	/** CONFIG_CHANGED: D8 id, I4 mode, S32 name, D4 ip; one way */
	private void configChanged() throws IOException {
		send(Wire.NO_RESPONSE, new Wire.Out(CONFIG_CHANGED).d(_id, 8).i4(Integer.parseInt(getProperty("modeFlag")))
				.s(getProperty("Name"), 32).d(ip(), 4).toBytes());
	}

	/** UPDATE_LOG: I2 logType, I2 severity, D8 devId, S32 sessionId, S0 text -> rc */
	public Reply updateLog(int logType, int severity, String text) throws IOException {
		return request(new Wire.Out(UPDATE_LOG).i2(logType).i2(severity).d(_id, 8).s(session(), 32).s0(text), false);
	}

	/* ---------------- the receiver's on-screen display ---------------- */

	/** LOGIN: S32 user, S32 password (an empty user: auto login) -> R2 rc, S32 sessionId, S0 preferences */
	public Reply login(String user, String password) throws IOException {
		Reply r = request(new Wire.Out(LOGIN).s(user, 32).s(password, 32), false);
		if (r.rc == 0) {
			_sessionId = r.in.s(32);
			r.values.put("sessionId", _sessionId);
			r.values.put("preferences", r.in.s0());
		}
		return r;
	}

	/** LOGOUT: S32 sessionId -> rc */
	public Reply logout() throws IOException {
		Reply r = request(new Wire.Out(LOGOUT).s(session(), 32), false);
		if (r.rc == 0)
			_sessionId = null;
		return r;
	}

	/**
	 * GET_AVAIL_TARGETS: S32 sessionId -> chunks of R2 rc, A0 count, then per target D8 id, S32 name,
	 * D1 activePerm, D1 streams, I2 typeNStatus, 5 x [D8 txId, D4 txIp], S64 altDesc. Values: id -> name.
	 */
	public Reply targets() throws IOException {
		Reply r = request(new Wire.Out(GET_AVAIL_TARGETS).s(session(), 32), true);
		for (int n = r.rc == 0 ? r.in.u2() : 0; n > 0; n--) {
			r.values.put(Wire.hex(r.in.d(8)), r.in.s(32));
			r.in.d(128);
		}
		return r;
	}

	/** GET_AVAIL_PRESETS: S32 sessionId -> chunks of R2 rc, A0 count, then per preset D8 id, S32 name, S64 description */
	public Reply presets() throws IOException {
		Reply r = request(new Wire.Out(GET_AVAIL_PRESETS).s(session(), 32), true);
		for (int n = r.rc == 0 ? r.in.u2() : 0; n > 0; n--) {
			r.values.put(Wire.hex(r.in.d(8)), r.in.s(32));
			r.in.d(64);
		}
		return r;
	}

	/** GET_TX_PERMISSIONS: S32 sessionId, D8 txId, D8 targetId -> R2 rc, D1 activePerm */
	public Reply txPermission(String txId, String targetId) throws IOException {
		Reply r = request(new Wire.Out(GET_TX_PERMISSIONS).s(session(), 32).d(Wire.unhex(txId, 8), 8)
				.d(Wire.unhex(targetId, 8), 8), false);
		if (r.rc == 0)
			r.values.put("activePerm", Integer.toString(r.in.u1()));
		return r;
	}

	/** SET_USER_PREFERENCES: S32 sessionId, S0 Key=value\Key=value -> rc */
	public Reply setUserPreferences(String prefs) throws IOException {
		return request(new Wire.Out(SET_USER_PREFERENCES).s(session(), 32).s0(prefs), false);
	}

	/** CONNECT_PRESET: D12 connectionId, D8 presetId, S32 sessionId -> rc */
	public Reply connectPreset(String presetId) throws IOException {
		return request(new Wire.Out(CONNECT_PRESET).d(connectionId(), 12).d(Wire.unhex(presetId, 8), 8)
				.s(session(), 32), false);
	}

	/** DISCONNECT_PRESET: D12 connectionId, D8 presetId, S32 sessionId -> rc */
	public Reply disconnectPreset(String presetId) throws IOException {
		return request(new Wire.Out(DISCONNECT_PRESET).d(connectionId(), 12).d(Wire.unhex(presetId, 8), 8)
				.s(session(), 32), false);
	}

	/* ---------------- what a test reads ---------------- */

	/** case-insensitive, as the manager matches property names */
	public synchronized String getProperty(String key) {
		for (Map.Entry<String, String> e : _props.entrySet())
			if (e.getKey().equalsIgnoreCase(key))
				return e.getValue();
		return null;
	}

	/** target id -> connected streams */
	public synchronized Map<String, Integer> getConnections() {
		return new LinkedHashMap<String, Integer>(_connections);
	}

	public int getReboots() {
		return _reboots;
	}

	/** the image the last upgrade delivered, or null */
	public byte[] getFirmware() {
		return _firmware;
	}

	/* ---------------- helpers ---------------- */

	private Reply request(Wire.Out out, boolean multi) throws IOException {
		byte[] body = out.toBytes();
		int cmd = ((body[0] & 0xff) << 8) | (body[1] & 0xff);
		synchronized (_requestLock) {
			Pending p = new Pending(cmd + 1, multi);
			_pending = p;
			try {
				send(0, body);
				long end = System.currentTimeMillis() + TIMEOUT;
				synchronized (p) {
					while (p.answer == null && _out != null && System.currentTimeMillis() < end)
						p.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			} finally {
				_pending = null;
			}
			if (p.answer == null)
				throw new IOException("no answer to 0x" + Integer.toHexString(cmd));
			return new Reply(p.answer);
		}
	}

	private void send(int options, byte[] body) throws IOException {
		synchronized (this) {
			if (_out == null)
				throw new IOException("not connected");
			_out.write(Wire.encode(options, body));
			_out.flush();
		}
		if (body[1] != (byte) HEARTBEAT)
			log("-> 0x" + Integer.toHexString(((body[0] & 0xff) << 8) | (body[1] & 0xff)));
	}

	private synchronized String properties() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : _props.entrySet())
			sb.append(sb.length() == 0 ? "" : "\\").append(e.getKey()).append('=').append(e.getValue());
		return sb.toString();
	}

	/** sets key, matching an existing key case-insensitively; returns the old value */
	private synchronized String put(String key, String value) {
		for (Map.Entry<String, String> e : _props.entrySet())
			if (e.getKey().equalsIgnoreCase(key))
				return e.setValue(value);
		return _props.put(key, value);
	}

	private byte[] ip() {
		byte[] b = new byte[4];
		String[] parts = _ip.split("\\.");
		for (int i = 0; i < 4; i++)
			b[i] = (byte) Integer.parseInt(parts[i]);
		return b;
	}

	private String session() {
		String s = _sessionId;
		return s == null ? "" : s;
	}

	private byte[] connectionId() {
		return ByteBuffer.allocate(12).put(_id).putInt(++_connectionSeq).array();
	}

	private void log(String msg) {
		System.out.println("[" + getProperty("Name") + "] " + msg);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "device");
		t.setDaemon(true);
		t.start();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void waitQuietly(long ms) {
		try {
			wait(ms);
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

	/** runs one console command and returns what to print */
	public String command(String line) throws IOException {
		String[] w = line.trim().split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		switch (w[0]) {
		case "login":
			return login(a.length > 0 ? a[0] : "", a.length > 1 ? a[1] : "").toString();
		case "logout":
			return logout().toString();
		case "targets":
			return targets().toString();
		case "presets":
			return presets().toString();
		case "perm":
			return txPermission(a[0], a[1]).toString();
		case "prefs":
			return setUserPreferences(rest).toString();
		case "connectpreset":
			return connectPreset(rest).toString();
		case "disconnectpreset":
			return disconnectPreset(rest).toString();
		case "log":
			String[] t = rest.split("\\s+", 3);
			return updateLog(Integer.parseInt(t[0]), Integer.parseInt(t[1]), t[2]).toString();
		case "set":
			setLocalProperty(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
			return "CONFIG_CHANGED sent";
		case "props":
			return properties();
		case "connections":
			return getConnections().toString();
		case "seek":
			powerOnSeeking();
			return "POWER_ON_SEEKING sent";
		case "heartbeat":
			return "rc=" + heartbeat();
		case "reboot":
			reboot(false);
			return "rebooting";
		case "status":
			return "linked=" + _linked + " session=" + _sessionId + " reboots=" + _reboots + " fw="
					+ String.format("%d.%02d.%02d", _fw >>> 24, (_fw >>> 16) & 0xff, _fw & 0xffff);
		default:
			return "commands: login [user [password]], logout, targets, presets, perm <txId> <targetId>,"
					+ " prefs <Key=value\\...>, connectpreset <id>, disconnectpreset <id>, log <type> <severity> <text>,"
					+ " set <Key>=<value>, props, connections, seek, heartbeat, reboot, status, quit";
		}
	}

	public static void main(String[] args) throws Exception {
		DeviceStandIn d = new DeviceStandIn(args);
		d.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
			try {
				if (!line.trim().isEmpty())
					System.out.println(d.command(line));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		// without a console (stdin closed) it serves until killed
		if (line == null)
			Thread.currentThread().join();
		d.stop();
	}
}
