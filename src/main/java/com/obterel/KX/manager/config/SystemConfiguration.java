/*
 * Keeps the manager's global and ANMS settings in memory, loading each lazily as JSON from the
 * data accessor under the GLOBAL and ANMS tags and writing them back when they change. init must
 * run first: it takes the accessor and event manager from Global, registers for license events,
 * loads the global settings so the web config gets its ports, and applies the stored ANMS logging
 * and auth settings. Setters compare new values against the cached ones, then post change events,
 * push property updates or restart the application. Backup and restore pass the database stream to
 * the accessor.
 */
package com.obterel.KX.manager.config;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.db.DataAccessor;
import com.obterel.KX.manager.devices.GlobalPropertiesUpdater;
import com.obterel.KX.manager.events.AuthChangedEvent;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.GlobalSettingChangedEvent;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LicenseEvent;
import com.obterel.KX.manager.events.Logback;
import com.obterel.KX.manager.events.OtherEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.LicenseManager;
import com.obterel.KX.manager.main.ManagerMain;
import com.obterel.KX.manager.messagequeue.Broadcast;
import com.obterel.KX.manager.util.OSMapper;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemConfiguration {
	public static final String TAG_ANMS = "ANMS";
	public static final String TAG_GLOBAL = "GLOBAL";


	private final WebConfig _webConfig = new WebConfig();
	private GlobalSettings _gs = null;
	private FatANMS _anms = null;

	private DataAccessor _da;
	private EventManager _em;

	/**
	 * Order matters here: _gs must be loaded before setLicenseInfo uses it. The event manager must
	 * be set before updateANMS posts auth events, and passing null applies the stored settings as
	 * if every one had changed.
	 */
	public void init() {
		_da = Global.getDataAccessor();
		_em = Global.getEventManager();
		_em.register(this);

		_getGlobalSettings();
		LicenseManager lm = Global.getLicenseManager();
		setLicenseInfo(lm.getLicenseInfo());
		updateANMS(null);
		Broadcast.setBroadcastPort(_webConfig.getBroadcastPort());
	}

	public byte getInitAllowedConnectionMode() {
		return _gs.getAllowedConnectionMode();
	}

	public byte getDefaultPerm() {
		return _gs.getDefaultPerm();
	}

	public WebConfig getWebConfig() {
		return _webConfig;
	}

	public GlobalSettings getGlobalSettings(String sessionId) {
		return _getGlobalSettings();
	}

	public GlobalSettings getGlobalSettings() {
		//so we don't have to test with null sessionId
		return getGlobalSettings(null);
	}

	/**
	 * The store is read only while _gs is null, so the web config ports are copied only on that
	 * first load. A missing GLOBAL entry falls back to GlobalSettings.DEFAULT.
	 */
	private GlobalSettings _getGlobalSettings() {
		if (_gs != null)
			return _gs;

		String strGS = _da.getSettings(TAG_GLOBAL);
		if (strGS == null) {
			_gs = GlobalSettings.DEFAULT;
		} else {
			_gs = OSMapper.fromJson(GlobalSettings.class, strGS);
		}

		_webConfig.setHttpPort(_gs.getHttp());
		_webConfig.setHttpsPort(_gs.getHttps());
		_webConfig.setDeviceInterfacePort(_gs.getDeviceInterfacePort());

		return _gs;
	}

	/**
	 * compare returns a bit mask of changed groups. Zero means there is nothing to save, but the
	 * properties updater still runs with the given flag.
	 */
	public void setGlobalSettings(String sessionId, GlobalSettings gs, String updateFlag) {
		int changed = _gs.compare(gs);
		if (changed == 0) {
			new GlobalPropertiesUpdater(updateFlag).update();
			return;
		}

		// This is captured before _gs is replaced so that a device port change can be detected
		// below.
		int oldDevicePort = _gs.getDeviceInterfacePort();

		_gs = gs;
		_da.setSettings(TAG_GLOBAL, gs.toJson());
		_em.post(new GlobalSettingChangedEvent(sessionId, changed));


		// web port settings changed: apply them and restart
		if ((changed & GlobalSettings.CHANGE_PORTS) != 0) {
			_webConfig.setHttpPort(gs.getHttp());
			_webConfig.setHttpsPort(gs.getHttps());

			// This is checked only when the port bit is set. The flag gains a suffix, so "web"
			// becomes "web,managerPort".
			if (oldDevicePort != _gs.getDeviceInterfacePort()) {
				_webConfig.setDeviceInterfacePort(_gs.getDeviceInterfacePort());
				updateFlag = updateFlag + ",managerPort";
			}

			// On success the application restarts and the method returns. If the restart throws
			// IOException, execution falls through to the final update call.
			try {
				new GlobalPropertiesUpdater(updateFlag).update();
				ManagerMain.restartApplication(null);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		new GlobalPropertiesUpdater(updateFlag).update();
	}

	public ANMSSettings getANMSSettings() {
		if (_anms == null)
			_getANMS();

		if (_anms != null)
			return _anms.ANMS;
		return null;
	}

	public AuthSettings getAuthSettings() {
		if (_anms == null)
			_getANMS();

		if (_anms != null)
			return _anms.Authentication;
		return null;
	}

	/**
	 * _anms is seeded with FatANMS.DEFAULT and replaced by the parsed JSON only when an ANMS entry
	 * exists. Once it is set, the store is not read again.
	 */
	private FatANMS _getANMS() {
		if (_anms == null) {
			_anms = FatANMS.DEFAULT;
			String strANMS = _da.getSettings(TAG_ANMS);
			if (strANMS != null)
				_anms = OSMapper.fromJson(FatANMS.class, strANMS);
		}
		return _anms;
	}

	public FatANMS getANMS(String sessionId) {
		return _getANMS();
	}

	/**
	 * updateANMS runs before _anms is replaced, so it compares the cached old settings with the
	 * new ones.
	 */
	public void setANMS(String sessionId, FatANMS anms) {
		updateANMS(anms);
		_da.setSettings(TAG_ANMS, anms.toJson());
		_anms = anms;
	}

	/**
	 * With a null argument, the syslog and SMTP appenders are reconfigured unconditionally.
	 * Otherwise each is reconfigured only when its section differs from the cached one.
	 */
	private void updateANMS(FatANMS anms) {
		FatANMS oldanms = _getANMS();
		boolean initFlag = false;

		if (anms == null) {
			initFlag = true;
			anms = oldanms;
		}

		if (initFlag || !oldanms.ANMS.SysLogSettings.equals(anms.ANMS.SysLogSettings)) {
			SysLog sl = anms.ANMS.SysLogSettings;
			if (sl.SysLogEnable)
				Logback.enableSyslog(sl.SyslogLevel, sl.Host, sl.Port);
			else
				Logback.disableSyslog();
		}

		if (initFlag || !oldanms.ANMS.SMTPSettings.equals(anms.ANMS.SMTPSettings)) {
			SMTP smtp = anms.ANMS.SMTPSettings;
			if (smtp.SMTPEnable) {
				String username = null;
				String password = null;
				// Credentials are passed only when SMTP auth is enabled; otherwise both stay null.
				if (smtp.SMTPAuthEnable) {
					username = smtp.SMTPAccount;
					password = smtp.SMTPPassword;
				}
				Logback.enableSMTP(smtp.SMTPLogLevel, smtp.SMTPServer, smtp.SMTPPort, smtp.SMTPFrom, smtp.SMTPTo, username, password);
			} else {
				Logback.disableSMTP();
			}
		}

		int changed = 0;
		if (!initFlag)
			changed = oldanms.Authentication.checkChanged(anms.Authentication);
		else
			// on init, treat every auth setting as changed
			changed = AuthSettings.ALL_CHANGED;

		// Each set bit posts one AuthChangedEvent carrying the full new Authentication settings,
		// so a single call can post up to three events.
		if ((changed & AuthSettings.RADIUS_CHANGED) != 0)
			_em.post(new AuthChangedEvent(KEEvent.ET_CONFIG_RADIUS_CHANGED, anms.Authentication));
		if ((changed & AuthSettings.LDAP_CHANGED) != 0)
			_em.post(new AuthChangedEvent(KEEvent.ET_CONFIG_LDAP_CHANGED, anms.Authentication));
		if ((changed & AuthSettings.TACACS_CHANGED) != 0)
			_em.post(new AuthChangedEvent(KEEvent.ET_CONFIG_TACACS_CHANGED, anms.Authentication));
	}


	/**
	 * The backup event is logged only after the accessor succeeds. On failure, the exception's
	 * error code is returned instead.
	 */
	public EC backup(String sessionId, String password, OutputStream stream) {
		try {
			_da.backupDatabase(password, stream);
			_em.log(new OtherEvent(KEEvent.ET_MANAGER_BACKUP), sessionId);
			return EC.SUCCESS;
		} catch (DataAccessException e) {
			e.printStackTrace();
			return e.getErrorCode();
		}
	}

	/**
	 * The restore is logged and the status set to RESTORING before the database is touched. A
	 * failure puts the status back to STARTED and logs a failed event; success shuts the manager
	 * down through Global.
	 */
	public EC restore(String sessionId, String password, InputStream stream) {
		try {
			_em.log(new OtherEvent(KEEvent.ET_MANAGER_RESTORE), sessionId);
			Global.setManagerStatus(Global.RESTORING);
			_da.restoreDatabase(password, stream);
		} catch (DataAccessException e) {
			e.printStackTrace();
			Global.setManagerStatus(Global.STARTED);
			_em.log(new OtherEvent(KEEvent.ET_MANAGER_RESTORE_FAILED), sessionId);
			return e.getErrorCode();
		}

		Global.shutdown(sessionId, 5000, true);
		return EC.SUCCESS;
	}

	public String getAutoLoginUserId() {
		return _gs.getAnonymousUserId();
	}

	public void setLicenseInfo(String licenseInfo) {
		_gs.updateLicenseInfo(licenseInfo);
	}

	@Subscribe
	public void onEvent(LicenseEvent e) {
		setLicenseInfo(e.getLicenseInfo());
	}

	/**
	 * This persists the whole global settings JSON, not just the user id.
	 */
	public void _setAnonymouseUserId(String userId) {
		_gs.setAnonymousUserId(userId);
		_da.setSettings(TAG_GLOBAL, _gs.toJson());
	}


}
