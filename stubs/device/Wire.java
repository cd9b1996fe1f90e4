/*
 * Stand-in for the wire side of a KVM extender (transmitter or receiver), which is not rebuilt
 * here: the frame and field codec of the device protocol, written from what the manager's code
 * reads and writes (messagequeue/MessagePacket, KEParser, messages/PacketMatcher). It links none
 * of the manager's classes, so a fault in the manager's framing shows here instead of being hidden.
 *
 * Frame: preamble 1B 24 B2 B3, 4 bytes reserved, 4 bytes reserved, 2 bytes options (bit 0 set: no
 * response wanted), 2 bytes body length, then the body: a 2-byte command and its parameters. All
 * numbers are big-endian. Field kinds as in the manager's format strings: I2/I4/I8 numbers, Dn raw
 * bytes (zero-padded), Sn a NUL-padded string of n bytes, S0 a 2-byte count (the NUL included)
 * then the string and a NUL, V2 a 2-byte count then the bytes.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class Wire {
	public static final byte[] PREAMBLE = { 0x1b, 0x24, (byte) 0xb2, (byte) 0xb3 };
	public static final int HEADER_LENGTH = 16;
	public static final int OPTION_NO_RESPONSE = 1;
	// the manager writes each char's low byte and reads bytes back one to one for ASCII
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private Wire() {
	}

	/**
	 * One received or built frame.
	 */
	public static final class Frame {
		public final int reserved1;
		public final int reserved2;
		public final int options;
		public final byte[] body;
		/** bytes skipped before the preamble was found (0 on a clean stream) */
		public final int skipped;

		public Frame(int reserved1, int reserved2, int options, byte[] body, int skipped) {
			this.reserved1 = reserved1;
			this.reserved2 = reserved2;
			this.options = options;
			this.body = body;
			this.skipped = skipped;
		}

		/** the command, or -1 when the body is shorter than two bytes */
		public int cmd() {
			return body.length < 2 ? -1 : ((body[0] & 0xff) << 8) | (body[1] & 0xff);
		}

		public boolean isResponse() {
			return (cmd() & 1) != 0;
		}

		/** the return code of a response (body bytes 2 and 3), or -1 when there is none */
		public int rc() {
			return body.length < 4 ? -1 : (short) (((body[2] & 0xff) << 8) | (body[3] & 0xff));
		}

		/** a reader placed after the command */
		public In in() {
			In in = new In(body);
			in.skip(2);
			return in;
		}

		public String toString() {
			return String.format("cmd=0x%04X len=%d options=%d%s", cmd(), body.length, options,
					skipped > 0 ? " skipped=" + skipped : "");
		}
	}

	/**
	 * The 16-byte header and the body, as the device sends it.
	 */
	public static byte[] encode(int options, byte[] body) {
		ByteBuffer bb = ByteBuffer.allocate(HEADER_LENGTH + body.length);
		bb.put(PREAMBLE).putInt(0).putInt(0).putShort((short) options).putShort((short) body.length);
		bb.put(body);
		return bb.array();
	}

	/**
	 * Decodes one frame from a datagram, or returns null when it holds no whole frame.
	 */
	public static Frame decode(byte[] data, int length) {
		if (length < HEADER_LENGTH + 2 || !Arrays.equals(Arrays.copyOf(data, 4), PREAMBLE))
			return null;
		ByteBuffer bb = ByteBuffer.wrap(data, 4, length - 4);
		int r1 = bb.getInt();
		int r2 = bb.getInt();
		int options = bb.getShort() & 0xffff;
		int len = bb.getShort() & 0xffff;
		if (len > length - HEADER_LENGTH)
			return null;
		return new Frame(r1, r2, options, Arrays.copyOfRange(data, HEADER_LENGTH, HEADER_LENGTH + len), 0);
	}

	/**
	 * Blocks for the next frame. Bytes before a preamble are skipped and counted.
	 */
	public static Frame read(InputStream in) throws IOException {
		byte[] window = new byte[4];
		int count = 0;
		while (count < 4 || !Arrays.equals(window, PREAMBLE)) {
			int b = in.read();
			if (b < 0)
				throw new EOFException("end of stream");
			System.arraycopy(window, 1, window, 0, 3);
			window[3] = (byte) b;
			count++;
		}
		int skipped = count - 4;
		byte[] rest = new byte[HEADER_LENGTH - 4];
		readFully(in, rest);
		ByteBuffer bb = ByteBuffer.wrap(rest);
		int r1 = bb.getInt();
		int r2 = bb.getInt();
		int options = bb.getShort() & 0xffff;
		int len = bb.getShort() & 0xffff;
		byte[] body = new byte[len];
		readFully(in, body);
		return new Frame(r1, r2, options, body, skipped);
	}

	private static void readFully(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0)
				throw new EOFException("end of stream inside a frame");
			off += n;
		}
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
			byte[] b = Arrays.copyOf(v == null ? new byte[0] : v, n);
			_buf.write(b, 0, n);
			return this;
		}

		/** Sn: cut at n or NUL-padded to n */
		public Out s(String v, int n) {
			return d(v == null ? null : v.getBytes(LATIN1), n);
		}

		/** S0: count with the NUL, the string, a NUL */
		public Out s0(String v) {
			byte[] b = v.getBytes(LATIN1);
			i2(b.length + 1);
			_buf.write(b, 0, b.length);
			return i1(0);
		}

		/** V2: count, then the bytes */
		public Out v2(byte[] v) {
			i2(v.length);
			_buf.write(v, 0, v.length);
			return this;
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

		public int remaining() {
			return _bb.remaining();
		}

		public void skip(int n) {
			_bb.position(_bb.position() + n);
		}

		public int u1() {
			return _bb.get() & 0xff;
		}

		public int i2() {
			return _bb.getShort();
		}

		public int u2() {
			return _bb.getShort() & 0xffff;
		}

		public int i4() {
			return _bb.getInt();
		}

		public long i8() {
			return _bb.getLong();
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

		/** S0 */
		public String s0() {
			return s(u2());
		}

		/** V2 */
		public byte[] v2() {
			return d(u2());
		}
	}

	public static String cstring(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return new String(b, 0, n, LATIN1);
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	/** hex text to bytes, cut or zero-padded to n */
	public static byte[] unhex(String s, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n && 2 * i + 1 < s.length(); i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
