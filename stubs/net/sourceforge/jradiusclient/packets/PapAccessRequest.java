/*
 * Stand-in for the jradiusclient RADIUS client library, which no registry serves. The RADIUS
 * work itself is handed to tinyradius (org.tinyradius, from Maven Central).
 */
package net.sourceforge.jradiusclient.packets;

import net.sourceforge.jradiusclient.RadiusPacket;
import net.sourceforge.jradiusclient.exception.InvalidParameterException;

import org.tinyradius.packet.AccessRequest;

/**
 * An Access-Request that carries the password as PAP.
 */
public class PapAccessRequest extends RadiusPacket {
	public PapAccessRequest(String userName, String password) throws InvalidParameterException {
		super(newRequest(userName, password));
	}

	private static AccessRequest newRequest(String userName, String password) throws InvalidParameterException {
		if (userName == null || userName.isEmpty() || password == null) {
			throw new InvalidParameterException("User name and password are required.");
		}
		AccessRequest request = new AccessRequest(userName, password);
		request.setAuthProtocol(AccessRequest.AUTH_PAP);
		return request;
	}
}
