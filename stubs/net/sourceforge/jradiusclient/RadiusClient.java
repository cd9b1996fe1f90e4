/*
 * Stand-in for the jradiusclient RADIUS client library, which no registry serves. The RADIUS
 * work itself is handed to tinyradius (org.tinyradius, from Maven Central).
 */
package net.sourceforge.jradiusclient;

import java.io.IOException;
import java.net.SocketException;

import net.sourceforge.jradiusclient.exception.InvalidParameterException;
import net.sourceforge.jradiusclient.exception.RadiusException;

import org.tinyradius.packet.AccessRequest;

/**
 * A client of one RADIUS server.
 */
public class RadiusClient {
	private final org.tinyradius.util.RadiusClient _client;

	public RadiusClient(String hostName, int authPort, int acctPort, String sharedSecret, int timeoutMs)
			throws RadiusException, InvalidParameterException {
		if (hostName == null || hostName.trim().isEmpty()) {
			throw new InvalidParameterException("The RADIUS host name is blank.");
		}
		if (sharedSecret == null || sharedSecret.isEmpty()) {
			throw new InvalidParameterException("The shared secret is blank.");
		}
		if (authPort <= 0 || authPort > 65535 || acctPort <= 0 || acctPort > 65535) {
			throw new InvalidParameterException("Invalid RADIUS port.");
		}
		_client = new org.tinyradius.util.RadiusClient(hostName.trim(), sharedSecret);
		_client.setAuthPort(authPort);
		_client.setAcctPort(acctPort);
		try {
			_client.setSocketTimeout(timeoutMs);
		} catch (SocketException e) {
			throw new RadiusException(e.getMessage());
		}
	}

	/**
	 * Sends the request, up to retries times while no answer comes, and tells whether the server
	 * accepted it.
	 */
	public boolean authenticate(RadiusPacket request, int retries) throws IOException, RadiusException {
		_client.setRetryCount(Math.max(1, retries));
		try {
			org.tinyradius.packet.RadiusPacket reply = _client.authenticate((AccessRequest) request._packet);
			return reply.getPacketType() == org.tinyradius.packet.RadiusPacket.ACCESS_ACCEPT;
		} catch (org.tinyradius.util.RadiusException e) {
			throw new RadiusException(e.getMessage());
		} finally {
			_client.close();
		}
	}
}
