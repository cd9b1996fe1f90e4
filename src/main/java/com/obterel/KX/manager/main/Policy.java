/*
 * Supplies the manager's defaults and hooks: global settings, the default user permission and
 * preferences, the license manager, and per-category count limits.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.users.UserPreferences;

public interface Policy {
	/**
	 * Every count starts at -1 unless an implementation assigns another value.
	 */
	public class Limit {
		public int rxLimit = -1;
		public int txLimit = -1;
		public int rxtxLimit = -1;
		public int targetLimit = -1;
		public int tgroupLimit = -1;
		public int presetLimit = -1;
		public int userLimit = -1;
		public int ugroupLimit = -1;
	}

	public GlobalSettings getDefaultGlobalSettings();

	public void onStart();

	public byte getUserDefaultPermission();

	public LicenseManager getLicenseManager();

	public UserPreferences getDefaultUserPreferences(String uid);

	public Limit getLimit();
}
