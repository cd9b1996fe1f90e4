/*
 * Stand-in for the installer host's custom code action API (com.zerog.ia.api.pub), which no
 * registry serves. The installer host calls install or uninstall on each action.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
