/*
 * Default Policy: fixed global settings, no start-up work, default user permission 0, the same
 * preferences for every user id, and a Limit whose fields keep their initial values.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.users.UserPreferences;

public class ManagerPolicy implements Policy {
	@Override
	public GlobalSettings getDefaultGlobalSettings() {
		return new GlobalSettings("Matrix Manager", "", 8080, 8443, 9110, true,
				(byte) 1, "", true, 0, 5, 1);
	}

	@Override
	public void onStart() {
	}

	@Override
	public byte getUserDefaultPermission() {
		return 0;
	}

	@Override
	public LicenseManager getLicenseManager() {
		// A new license manager is created on every call.
		return new KELicenseManager();
	}

	@Override
	public Limit getLimit() {
		Limit lmt = new Limit();
		return lmt;
	}

	@Override
	public UserPreferences getDefaultUserPreferences(String uid) {
		return UserPreferences.DEFAULT;
	}
}
