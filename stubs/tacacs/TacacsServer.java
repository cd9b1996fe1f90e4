/*
 * Stand-in for a TACACS+ server (RFC 8907), which Debian does not package. It answers the ASCII
 * login of the TACACS+ login job on 127.0.0.1 only: the 12-byte header, the MD5 pseudo pad made
 * from session_id, key, version and seq_no, START, then GETUSER when START names no user, GETPASS,
 * and PASS or FAIL against the users it was given. Nothing else (authorization, accounting,
 * single-connect, PAP/CHAP) is served: such a request gets an ERROR or a closed connection.
 *
 * Start it from the command line (after a build, both source roots compile into target/classes):
 *   java -cp target/classes tacacs.TacacsServer PORT KEY USER:PASSWORD [USER:PASSWORD ...]
 * e.g. java -cp target/classes tacacs.TacacsServer 4949 testkey alice:secret1
 * PORT 0 takes a free port; the port taken is printed. From a test:
 *   TacacsServer s = new TacacsServer(0, "testkey", users); s.start(); ... s.getPort() ... s.stop();
 */
package tacacs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TacacsServer implements Runnable {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final int MAJOR_VERSION = 0xC;
	private static final int TYPE_AUTHEN = 0x01;
	private static final int FLAG_UNENCRYPTED = 0x01;
	private static final int ACTION_LOGIN = 0x01;
	private static final int TYPE_ASCII = 0x01;
	private static final int STATUS_PASS = 0x01;
	private static final int STATUS_FAIL = 0x02;
	private static final int STATUS_GETUSER = 0x04;
	private static final int STATUS_GETPASS = 0x05;
	private static final int STATUS_ERROR = 0x07;
	private static final int REPLY_FLAG_NOECHO = 0x01;
	private static final int CONTINUE_FLAG_ABORT = 0x01;

	private final int _port;
	private final byte[] _key;
	private final Map<String, String> _users;
	private ServerSocket _server;
	private Thread _thread;

	/**
	 * @param port the TCP port on 127.0.0.1, 0 for a free one
	 * @param key the key shared with the clients
	 * @param users user name to password
	 */
	public TacacsServer(int port, String key, Map<String, String> users) {
		_port = port;
		_key = key.getBytes(UTF8);
		_users = users;
	}

	/**
	 * Binds the port and serves in a daemon thread until stop().
	 */
	public void start() throws IOException {
		_server = new ServerSocket(_port, 50, InetAddress.getByName("127.0.0.1"));
		_thread = new Thread(this, "tacacs-stand-in");
		_thread.setDaemon(true);
		_thread.start();
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public void stop() throws IOException {
		_server.close();
	}

	public void run() {
		while (!_server.isClosed()) {
			final Socket s;
			try {
				s = _server.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						serve(s);
					} catch (IOException e) {
						// the client went away or sent garbage: drop the session
					} finally {
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				}
			}, "tacacs-session");
			t.setDaemon(true);
			t.start();
		}
	}

	/** One packet: the clear header and body. */
	private static class Packet {
		byte[] header;
		byte[] body;
	}

	/**
	 * One authentication session on one connection.
	 */
	private void serve(Socket s) throws IOException {
		s.setSoTimeout(30000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();

		Packet start = read(in, null, 1);
		if (start == null) {
			return;
		}
		byte[] b = start.body;
		if (b.length < 8 || b.length != 8 + u8(b, 4) + u8(b, 5) + u8(b, 6) + u8(b, 7)) {
			reply(out, start, 2, STATUS_ERROR, 0, "Malformed START.");
			return;
		}
		if (u8(b, 0) != ACTION_LOGIN || u8(b, 2) != TYPE_ASCII) {
			reply(out, start, 2, STATUS_ERROR, 0, "Only the ASCII login is served.");
			return;
		}
		byte[] user = Arrays.copyOfRange(b, 8, 8 + u8(b, 4));

		int seq = 2;
		if (user.length == 0) {
			reply(out, start, seq, STATUS_GETUSER, 0, "Username: ");
			user = readContinue(in, start, seq + 1);
			if (user == null) {
				return;
			}
			seq += 2;
		}
		reply(out, start, seq, STATUS_GETPASS, REPLY_FLAG_NOECHO, "Password: ");
		byte[] password = readContinue(in, start, seq + 1);
		if (password == null) {
			return;
		}
		seq += 2;

		String expected = _users.get(new String(user, UTF8));
		boolean pass = expected != null && expected.equals(new String(password, UTF8));
		reply(out, start, seq, pass ? STATUS_PASS : STATUS_FAIL, 0, "");
	}

	/**
	 * Reads a CONTINUE and returns its user_msg, or null when the client aborted or broke the session.
	 */
	private byte[] readContinue(DataInputStream in, Packet start, int seq) throws IOException {
		Packet p = read(in, start, seq);
		if (p == null) {
			return null;
		}
		byte[] b = p.body;
		if (b.length < 5 || b.length != 5 + u16(b, 0) + u16(b, 2) || (u8(b, 4) & CONTINUE_FLAG_ABORT) != 0) {
			return null;
		}
		return Arrays.copyOfRange(b, 5, 5 + u16(b, 0));
	}

	/**
	 * Reads one packet and removes the pad. Returns null when it is not an authentication packet
	 * of this session (start null: any session) with this seq_no.
	 */
	private Packet read(DataInputStream in, Packet start, int seq) throws IOException {
		Packet p = new Packet();
		p.header = new byte[12];
		in.readFully(p.header);
		int length = (int) (((p.header[8] & 0xFFL) << 24) | (u8(p.header, 9) << 16) | u16(p.header, 10));
		if ((u8(p.header, 0) >> 4) != MAJOR_VERSION || u8(p.header, 1) != TYPE_AUTHEN || u8(p.header, 2) != seq
				|| length < 0 || length > 0x20000) {
			return null;
		}
		if (start != null && !Arrays.equals(Arrays.copyOfRange(p.header, 4, 8), Arrays.copyOfRange(start.header, 4, 8))) {
			return null;
		}
		p.body = new byte[length];
		in.readFully(p.body);
		if ((u8(p.header, 3) & FLAG_UNENCRYPTED) == 0) {
			xor(p.body, pad(p.header, length));
		}
		return p;
	}

	/**
	 * Sends a REPLY (status, flags, server_msg length, data length, server_msg) with the header of
	 * the session's START: same version, session_id and flags.
	 */
	private void reply(OutputStream out, Packet start, int seq, int status, int flags, String msg) throws IOException {
		byte[] m = msg.getBytes(UTF8);
		byte[] body = new byte[6 + m.length];
		body[0] = (byte) status;
		body[1] = (byte) flags;
		body[2] = (byte) (m.length >> 8);
		body[3] = (byte) m.length;
		System.arraycopy(m, 0, body, 6, m.length);

		byte[] header = start.header.clone();
		header[2] = (byte) seq;
		header[8] = (byte) (body.length >> 24);
		header[9] = (byte) (body.length >> 16);
		header[10] = (byte) (body.length >> 8);
		header[11] = (byte) body.length;
		if ((u8(header, 3) & FLAG_UNENCRYPTED) == 0) {
			xor(body, pad(header, body.length));
		}
		out.write(header);
		out.write(body);
		out.flush();
	}

	/**
	 * RFC 8907 section 4.5: MD5_1 = MD5{session_id, key, version, seq_no},
	 * MD5_n = MD5{session_id, key, version, seq_no, MD5_n-1}; the pad is MD5_1 MD5_2 ... cut to length.
	 */
	private byte[] pad(byte[] header, int length) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] out = new byte[length];
		byte[] prev = new byte[0];
		for (int i = 0; i < length; i += 16) {
			md5.update(header, 4, 4);
			md5.update(_key);
			md5.update(header[0]);
			md5.update(header[2]);
			md5.update(prev);
			prev = md5.digest();
			System.arraycopy(prev, 0, out, i, Math.min(16, length - i));
		}
		return out;
	}

	private static void xor(byte[] data, byte[] pad) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= pad[i];
		}
	}

	private static int u8(byte[] b, int i) {
		return b[i] & 0xFF;
	}

	private static int u16(byte[] b, int i) {
		return (u8(b, i) << 8) | u8(b, i + 1);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: TacacsServer PORT KEY USER:PASSWORD [USER:PASSWORD ...]");
			System.exit(2);
		}
		Map<String, String> users = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		TacacsServer server = new TacacsServer(Integer.parseInt(args[0]), args[1], users);
		server.start();
		System.out.println("TACACS+ stand-in listening on 127.0.0.1:" + server.getPort());
		server._thread.join();
	}
}
