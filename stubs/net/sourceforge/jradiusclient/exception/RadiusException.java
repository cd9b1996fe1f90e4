/*
 * Stand-in for the jradiusclient RADIUS client library, which no registry serves. The RADIUS
 * work itself is handed to tinyradius (org.tinyradius, from Maven Central).
 */
package net.sourceforge.jradiusclient.exception;

public class RadiusException extends Exception {
	private static final long serialVersionUID = 1L;

	public RadiusException(String message) {
		super(message);
	}
}
