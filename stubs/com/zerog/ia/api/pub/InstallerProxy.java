/*
 * Stand-in for the installer host's custom code action API (com.zerog.ia.api.pub), which no
 * registry serves. The host hands an action its variables through substitute.
 */
package com.zerog.ia.api.pub;

public interface InstallerProxy {
	/**
	 * Replaces each $NAME$ of a known installer variable by its value.
	 */
	String substitute(String text);

	/**
	 * Stops the installation with the given exit code.
	 */
	void abortInstallation(int exitCode);
}
