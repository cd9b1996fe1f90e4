/*
 * Stand-in for the USB licence key service (jcc), which no registry serves. No key is ever found,
 * so this record of a key's data stays empty.
 */
package jcc;

public class AuthKeyInfo {
	public String getModelnm() {
		return "";
	}

	public String getSerialNO() {
		return "";
	}

	public int getLicenseNodes() {
		return 0;
	}

	public int getSlavenum() {
		return 0;
	}
}
