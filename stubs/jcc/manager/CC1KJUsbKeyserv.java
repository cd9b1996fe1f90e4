/*
 * Stand-in for the USB licence key service (jcc), which no registry serves. It always refuses:
 * no key is ever found (-1), and it never throws.
 */
package jcc.manager;

import jcc.AuthKeyInfo;

public class CC1KJUsbKeyserv {
	private static final int KEY_NOT_FOUND = -1;

	public static int checkkey() {
		return KEY_NOT_FOUND;
	}

	public static int USBGetAuthKeyData(AuthKeyInfo info) {
		return KEY_NOT_FOUND;
	}
}
