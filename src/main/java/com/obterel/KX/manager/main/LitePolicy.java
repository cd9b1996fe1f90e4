/*
 * Policy for the lite manager. It supplies fixed default settings, user permission 15, a
 * DefaultLicenseManager and limits of 8, 64 and 64. At start it makes sure an account named "user"
 * exists and is set as the anonymous auto-login user.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.config.SystemConfiguration;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserException;
import com.obterel.KX.manager.users.UserManager;
import com.obterel.KX.manager.users.UserPreferences;

public class LitePolicy implements Policy {

	@Override
	public GlobalSettings getDefaultGlobalSettings() {
		return new GlobalSettings("Matrix Manager", "", 8080, 8443, 9110, false, (byte) 15, "", true,
				0,5, 1);
	}

	@Override
	public void onStart() {
		UserManager um = Global.getUserManager();
		// The account is created only when missing. If adding it fails, liteUser stays null and
		// the anonymous id is left unchanged.
		User liteUser = um.getUserByName("user");
		if (liteUser  == null) {
			try {
				liteUser = um.addUserWithoutLog(new User("user" , "password" , 1) , new UserPreferences("en", 0 , 0 , 0 ,30));
			} catch (UserException e) {
				e.printStackTrace();
			}
		}
		if (liteUser != null) {
			SystemConfiguration sc = Global.getSysConfiguration();
			String loginUserId = sc.getAutoLoginUserId();
			// Writes the anonymous id only when no id is set or it points at a different user.
			if (loginUserId == null || !loginUserId.equals(liteUser.getId())) {
				sc._setAnonymouseUserId(liteUser.getId());
			}
		}
	}

	@Override
	public byte getUserDefaultPermission() {
		return 15;
	}

	@Override
	public LicenseManager getLicenseManager() {
		// A new instance is returned on each call; Global keeps the one it obtained when it was
		// created.
		return new DefaultLicenseManager();
	}

	@Override
	public Limit getLimit() {
		Limit lmt = new Limit();
		lmt.rxtxLimit = 8;
		lmt.targetLimit = 64;
		lmt.presetLimit = 64;
		return lmt;
	}

	@Override
	public UserPreferences getDefaultUserPreferences(String uid) {
		return UserPreferences.DEFAULT;
	}

}
