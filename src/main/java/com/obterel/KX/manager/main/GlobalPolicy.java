/*
 * Picks one Policy on first use and forwards every static call to it: LitePolicy when Global's
 * lite flag is set at that moment, ManagerPolicy otherwise. The choice is cached, and
 * upgradePolicy is the only path that changes it afterwards.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.users.UserPreferences;

public class GlobalPolicy {
	private static Policy _instance =null;
	private static boolean _usingLite = false;

	/**
	 * The flag is read only when no policy exists yet, so changing it later has no effect here.
	 */
	private static Policy getPolicy(){
		if(_instance == null){
			_usingLite = Global.isLite();
			_instance = _usingLite ? new LitePolicy() : new ManagerPolicy();
		}
		return _instance;
	}

	/**
	 * Switches from the lite policy to the full policy and does nothing otherwise. Managers
	 * already fetched from the old policy, such as Global's license manager, are kept.
	 */
	public static void upgradePolicy(){
		if(_usingLite){
			_instance = new ManagerPolicy();
			_usingLite = false;
		}
	}

	public static GlobalSettings getDefaultGlobalSettings(){
		return getPolicy().getDefaultGlobalSettings();
	}

	public static void onStart() {
		getPolicy().onStart();
	}

	public static byte getUserDefaultPermission(){
		return getPolicy().getUserDefaultPermission();
	}
	public static LicenseManager getLicenseManager(){
		return getPolicy().getLicenseManager();
	}
	public static Policy.Limit getLimit(){
		return getPolicy().getLimit();
	}
	public static UserPreferences getDefaultUserPreferences(String uid) {
		return getPolicy().getDefaultUserPreferences(uid);
	}

}
