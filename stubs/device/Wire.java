/*
 * Stand-in for the wire side of a KVM extender (transmitter or receiver), which is not rebuilt
 * here: the frame and field codec of the device protocol, written from what the manager's code
 * reads and writes (messagequeue/MessagePacket, messages/PacketMatcher). It links none of the
 * manager's classes.
 *
 * Frame: preamble 1B 24 B2 B3, 4 bytes reserved, 4 bytes reserved, 2 bytes options (bit 0 set: no
 * response wanted), 2 bytes body length, then the body: a 2-byte command and its parameters. All
 * numbers are big-endian. Field kinds as in the manager's format strings: In numbers, Dn raw bytes
 * (zero-padded), Sn a NUL-padded string of n bytes, S0 a 2-byte count (the NUL included) then the
 * string and a NUL, V2 a 2-byte count then the bytes.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Wire {
	static final byte[] PREAMBLE = { 0x1b, 0x24, (byte) 0xb2, (byte) 0xb3 };
	static final int NO_RESPONSE = 1;

	private Wire() {
	}

	/**
	 * One frame's body (command first).
	 */
	public static final class Frame {
		public final byte[] body;

		Frame(byte[] body) {
			this.body = body;
		}

		public int cmd() {
			return ((body[0] & 0xff) << 8) | (body[1] & 0xff);
		}

		/** a reader placed after the command */
		public In in() {
			In in = new In(body);
			in.d(2);
			return in;
		}
	}

	public static byte[] encode(int options, byte[] body) {
		return ByteBuffer.allocate(16 + body.length).put(PREAMBLE).putInt(0).putInt(0).putShort((short) options)
				.putShort((short) body.length).put(body).array();
	}

	/**
	 * Blocks for the next frame; bytes before a preamble are skipped.
	 */
	public static Frame read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] window = new byte[4];
		while (!Arrays.equals(window, PREAMBLE)) {
			System.arraycopy(window, 1, window, 0, 3);
			window[3] = in.readByte();
		}
		// reserved, reserved, options
		in.skipBytes(10);
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		return new Frame(body);
	}

	/**
	 * Builds a body: the command first, then the fields.
	 */
	public static final class Out {
		private final ByteArrayOutputStream _buf = new ByteArrayOutputStream();

		public Out(int cmd) {
			i2(cmd);
		}

		public Out i1(int v) {
			_buf.write(v);
			return this;
		}

		public Out i2(int v) {
			_buf.write(v >> 8);
			_buf.write(v);
			return this;
		}

		public Out i4(int v) {
			i2(v >>> 16);
			return i2(v);
		}

		public Out i8(long v) {
			i4((int) (v >>> 32));
			return i4((int) v);
		}

		/** Dn: cut at n or zero-padded to n */
		public Out d(byte[] v, int n) {
			_buf.write(Arrays.copyOf(v, n), 0, n);
			return this;
		}

		/** Sn */
		public Out s(String v, int n) {
			return d(v.getBytes(StandardCharsets.ISO_8859_1), n);
		}

		/** S0 */
		public Out s0(String v) {
			byte[] b = v.getBytes(StandardCharsets.ISO_8859_1);
			i2(b.length + 1);
			_buf.write(b, 0, b.length);
			return i1(0);
		}

		public byte[] toBytes() {
			return _buf.toByteArray();
		}
	}

	/**
	 * Reads fields; running short throws java.nio.BufferUnderflowException.
	 */
	public static final class In {
		private final ByteBuffer _bb;

		public In(byte[] data) {
			_bb = ByteBuffer.wrap(data);
		}

		public int u1() {
			return _bb.get() & 0xff;
		}

		public int u2() {
			return _bb.getShort() & 0xffff;
		}

		public int i2() {
			return _bb.getShort();
		}

		public int i4() {
			return _bb.getInt();
		}

		public byte[] d(int n) {
			byte[] b = new byte[n];
			_bb.get(b);
			return b;
		}

		/** Sn: the text up to the first NUL */
		public String s(int n) {
			return cstring(d(n));
		}

		public String s0() {
			return s(u2());
		}

		public byte[] v2() {
			return d(u2());
		}
	}

	public static String cstring(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return new String(b, 0, n, StandardCharsets.ISO_8859_1);
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	/** hex text to n bytes */
	public static byte[] unhex(String s, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n && 2 * i + 1 < s.length(); i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
