/*
 * Stand-in for the jradiusclient RADIUS client library, which no registry serves. The RADIUS
 * work itself is handed to tinyradius (org.tinyradius, from Maven Central).
 */
package net.sourceforge.jradiusclient;

/**
 * A request to send to a RADIUS server, held as the tinyradius packet it is sent as.
 */
public class RadiusPacket {
	final org.tinyradius.packet.RadiusPacket _packet;

	protected RadiusPacket(org.tinyradius.packet.RadiusPacket packet) {
		_packet = packet;
	}
}
