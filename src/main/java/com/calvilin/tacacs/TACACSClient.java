package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Rand;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p><code>TACACSClient</code> logs a user in on one TACACS+ server
 * (RFC 8907): an ASCII login, one session per connection.</p>
 * <p>User, password and key travel as UTF-8 octets.</p>
 *
*/
public class TACACSClient
{
	// header
	private static final int HEADER_LENGTH = 12;
	private static final int MAJOR_VERSION = 0xC0;
	private static final int MINOR_VERSION_DEFAULT = 0x00;
	private static final int TYPE_AUTHEN = 0x01;
	private static final int UNENCRYPTED_FLAG = 0x01;

	// authentication START
	private static final int AUTHEN_LOGIN = 0x01;
	private static final int PRIV_LVL_USER = 0x01;
	private static final int AUTHEN_TYPE_ASCII = 0x01;
	private static final int AUTHEN_SVC_LOGIN = 0x01;

	// authentication REPLY status
	private static final int STATUS_PASS = 0x01;
	private static final int STATUS_FAIL = 0x02;
	private static final int STATUS_GETUSER = 0x04;
	private static final int STATUS_GETPASS = 0x05;
	private static final int STATUS_ERROR = 0x07;

	// the longest REPLY body: 6 bytes of fields, then server_msg and data of up to 65535 bytes each
	private static final int MAX_REPLY_LENGTH = 6 + 2 * 0xFFFF;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	protected static Rand rand;

	private String host;
	private int port;
	private byte[] key;
	private int timeout;

	/******
	 * @param host the server's host name or address
	 * @param port the server's TCP port
	 * @param key the key shared with the server
	 * @param timeout connect and read timeout in milliseconds
	 *
	*/
	public TACACSClient(String host, int port, String key, int timeout)
	{
		this.host = host;
		this.port = port;
		this.key = key.getBytes(UTF8);
		this.timeout = timeout;
	}
	/******
	 * Log a user in with an ASCII login: START with the user, then the
	 * user or the password whenever the server asks for them.
	 * @param user the user name
	 * @param password the password
	 * @return true when the server answers PASS, false when it answers FAIL
	 * @throws TACACSException on ERROR, on any other answer and on a malformed
	 * or out-of-sequence packet (a wrong key shows as one)
	 * @throws IOException when the server cannot be reached or does not answer in time
	 *
	*/
	public boolean login(String user, String password) throws TACACSException, IOException
	{
		if (host == null || host.trim().length() == 0)
		{
			throw new TACACSException("The TACACS+ host name is blank.");
		}
		if (rand == null)
		{
			rand = new Rand();
		}
		byte[] sessionId = new byte[4];
		rand.nextBytes(sessionId);

		byte[] userBytes = user.getBytes(UTF8);
		if (userBytes.length > 255)
		{
			throw new TACACSException("The user name is longer than 255 bytes.");
		}

		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host.trim(), port), timeout);
			socket.setSoTimeout(timeout);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();

			// START: action, priv_lvl, authen_type, authen_service, the lengths of user, port,
			// rem_addr and data, then the user; port, rem_addr and data stay empty.
			byte[] start = new byte[8 + userBytes.length];
			start[0] = (byte)AUTHEN_LOGIN;
			start[1] = (byte)PRIV_LVL_USER;
			start[2] = (byte)AUTHEN_TYPE_ASCII;
			start[3] = (byte)AUTHEN_SVC_LOGIN;
			start[4] = (byte)userBytes.length;
			System.arraycopy(userBytes, 0, start, 8, userBytes.length);

			int seq = 1;
			send(out, sessionId, seq, start);

			while (true)
			{
				ByteIterator reply = receive(in, sessionId, seq + 1);
				int status = reply.readUnsignedByte();
				reply.readUnsignedByte(); // flags: only NOECHO, which means nothing here
				int msgLength = reply.readUnsignedShort();
				byte[] serverMsg = new byte[msgLength];
				reply.seek(6);
				reply.read(serverMsg);

				seq += 2;
				switch (status)
				{
				case STATUS_PASS:
					return true;
				case STATUS_FAIL:
					return false;
				case STATUS_GETUSER:
					send(out, sessionId, seq, continueBody(userBytes));
					break;
				case STATUS_GETPASS:
					send(out, sessionId, seq, continueBody(password.getBytes(UTF8)));
					break;
				case STATUS_ERROR:
					throw new TACACSException("TACACS+ server error: " + new String(serverMsg, UTF8));
				default:
					throw new TACACSException("Unexpected TACACS+ authentication status " + status);
				}
			}
		}
		finally
		{
			socket.close();
		}
	}
	/******
	 * CONTINUE: user_msg length, data length, flags, then user_msg
	 *
	*/
	private static byte[] continueBody(byte[] userMsg) throws TACACSException
	{
		if (userMsg.length > 0xFFFF)
		{
			throw new TACACSException("The answer is longer than 65535 bytes.");
		}
		byte[] body = new byte[5 + userMsg.length];
		body[0] = (byte)(userMsg.length >> 8);
		body[1] = (byte)userMsg.length;
		System.arraycopy(userMsg, 0, body, 5, userMsg.length);
		return body;
	}
	/******
	 * Send one packet: the header, then the obfuscated body
	 *
	*/
	private void send(OutputStream out, byte[] sessionId, int seq, byte[] body) throws TACACSException, IOException
	{
		// seq_no may not wrap: a session that needs more packets ends here.
		if (seq > 255)
		{
			throw new TACACSException("TACACS+ sequence number exhausted.");
		}
		int version = MAJOR_VERSION | MINOR_VERSION_DEFAULT;
		byte[] packet = new byte[HEADER_LENGTH + body.length];
		packet[0] = (byte)version;
		packet[1] = (byte)TYPE_AUTHEN;
		packet[2] = (byte)seq;
		packet[3] = 0;
		System.arraycopy(sessionId, 0, packet, 4, 4);
		packet[8] = (byte)(body.length >> 24);
		packet[9] = (byte)(body.length >> 16);
		packet[10] = (byte)(body.length >> 8);
		packet[11] = (byte)body.length;

		byte[] pad = pseudoPad(sessionId, key, version, seq, body.length);
		for (int i = 0; i < body.length; i++)
		{
			packet[HEADER_LENGTH + i] = (byte)(body[i] ^ pad[i]);
		}
		out.write(packet);
		out.flush();
	}
	/******
	 * Read one REPLY and check that it answers this session in sequence
	 * @return an iterator over the clear body, checked to hold exactly the
	 * fields its lengths give
	 *
	*/
	private ByteIterator receive(DataInputStream in, byte[] sessionId, int seq) throws TACACSException, IOException
	{
		byte[] header = new byte[HEADER_LENGTH];
		in.readFully(header);
		int version = header[0] & 0xFF;
		if (version != (MAJOR_VERSION | MINOR_VERSION_DEFAULT) || header[1] != TYPE_AUTHEN)
		{
			throw new TACACSException("Unexpected TACACS+ version or packet type.");
		}
		if ((header[2] & 0xFF) != seq)
		{
			throw new TACACSException("TACACS+ packet out of sequence.");
		}
		if ((header[3] & UNENCRYPTED_FLAG) != 0)
		{
			throw new TACACSException("The TACACS+ server answered in clear.");
		}
		for (int i = 0; i < 4; i++)
		{
			if (header[4 + i] != sessionId[i])
			{
				throw new TACACSException("TACACS+ packet of another session.");
			}
		}
		int length = ((header[8] & 0xFF) << 24) | ((header[9] & 0xFF) << 16)
				| ((header[10] & 0xFF) << 8) | (header[11] & 0xFF);
		if (length < 6 || length > MAX_REPLY_LENGTH)
		{
			throw new TACACSException("Bad TACACS+ reply length " + length);
		}

		byte[] body = new byte[length];
		in.readFully(body);
		byte[] pad = pseudoPad(sessionId, key, version, seq, length);
		for (int i = 0; i < length; i++)
		{
			body[i] ^= pad[i];
		}

		// A wrong key garbles the lengths, so they must add up to the body length.
		int fieldsLength = 6 + (((body[2] & 0xFF) << 8) | (body[3] & 0xFF))
				+ (((body[4] & 0xFF) << 8) | (body[5] & 0xFF));
		if (fieldsLength != length)
		{
			throw new TACACSException("Malformed TACACS+ reply (is the key right?).");
		}
		return new ByteIterator(body, false);
	}
	/******
	 * The pseudo pad of RFC 8907: MD5_1 = MD5(session_id, key, version, seq_no),
	 * MD5_n = MD5(session_id, key, version, seq_no, MD5_n-1), concatenated and
	 * cut to the body length.
	 *
	*/
	private static byte[] pseudoPad(byte[] sessionId, byte[] key, int version, int seq, int length) throws TACACSException
	{
		MessageDigest md5;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new TACACSException(e.getMessage());
		}
		byte[] pad = new byte[length];
		byte[] last = null;
		for (int offset = 0; offset < length; offset += 16)
		{
			md5.update(sessionId);
			md5.update(key);
			md5.update((byte)version);
			md5.update((byte)seq);
			if (last != null)
			{
				md5.update(last);
			}
			last = md5.digest();
			System.arraycopy(last, 0, pad, offset, Math.min(16, length - offset));
		}
		return pad;
	}
}
