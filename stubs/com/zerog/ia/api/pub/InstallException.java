/*
 * Stand-in for the installer host's custom code action API (com.zerog.ia.api.pub), which no
 * registry serves.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
	private static final long serialVersionUID = 1L;

	public InstallException() {
	}

	public InstallException(String message) {
		super(message);
	}
}
