/*
 * Stand-in for the USB licence key service (jcc), which no registry serves: the key model the
 * caller looks for.
 */
package jcc;

public class CC_def {
	public static String keyName = "";
	public static byte[] MODEL_NAME = new byte[16];
}
