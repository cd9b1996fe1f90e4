/*
 * Stand-in for the installer host's custom code action API (com.zerog.ia.api.pub), which no
 * registry serves. The host hands an action its variables through substitute.
 */
package com.zerog.ia.api.pub;

public interface UninstallerProxy {
	/**
	 * Replaces each $NAME$ of a known installer variable by its value.
	 */
	String substitute(String text);
}
