/*
 * Global is a lazily created singleton that holds every manager-side subsystem, and it is also a
 * Jetty lifecycle component. Its static getters and setters all go through container(), so the
 * whole program shares one set of managers. init() starts the lifecycle, and doStart brings the
 * subsystems up in a fixed order. doStop closes storage, flushes logs, runs the registered
 * shutdown jobs and closes the license manager. The shutdown helpers end the process with
 * System.exit, right away or after a timer delay, first waiting up to 20 seconds for pending log
 * tasks.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.config.SystemConfiguration;
import com.obterel.KX.manager.config.WebConfig;
import com.obterel.KX.manager.db.AbstractDataAccessor;
import com.obterel.KX.manager.db.DerbyDataAccessor;
import com.obterel.KX.manager.devices.DevEndpoints;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceVerInfo;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.Logback;
import com.obterel.KX.manager.events.ShutdownNotifyEvent;
import com.obterel.KX.manager.messagequeue.LockedMessageExchange;
import com.obterel.KX.manager.security.AccessController;
import com.obterel.KX.manager.security.AppAuthenticator;
import com.obterel.KX.manager.security.KEAccessController;
import com.obterel.KX.manager.security.KEKeystore;
import com.obterel.KX.manager.serviceInterface.ServiceInterface;
import com.obterel.KX.manager.serviceInterface.TestSIF;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserManager;
import com.obterel.KX.manager.util.Utils;
import com.obterel.KX.manager.webserver.ServerProperties;
import com.obterel.KX.manager.webserver.WebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.thread.ShutdownThread;
import org.eclipse.jetty.util.thread.ThreadPool;

public class Global extends AbstractLifeCycle {
	private static final Logger LOG = Log.getLogger(Global.class);

	public static final String DefaultDateFormatString = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Shared formatter for the pattern above, fixed to US locale so month and day names do not
	 * follow the host locale.
	 */
	public static final DateFormat DefaultDateFormat = new SimpleDateFormat(DefaultDateFormatString, Locale.US);
	/**
	 * The four status codes below are the values stored in _managerStatus; doStart sets STARTED
	 * and doStop sets STOPPED.
	 */
	public static final int NOT_STARTED  = 0;
	public static final int STARTED      = 1;
	public static final int RESTORING    = 2;
	public static final int STOPPED      = 4;
	/**
	 * Milliseconds that shutdownNow waits at most for pending Logback tasks before exiting; 20000
	 * ms is 20 one-second polls.
	 */
	public static final long WAIT_SMTP_TIMEOUT = 20000;
	private static boolean liteFlag = false;

	/**
	 * Created on the first container() call; every static accessor reads fields of this one
	 * instance.
	 */
	private static Global _instance = null;
	/**
	 * Overwritten with the current interface addresses on each _refreshLocalAddr call, so it is
	 * only as fresh as the last lookup.
	 */
	private static InetAddress[] _localAddr = null;
	
	public static LockedMessageExchange _ex;
	
	/**
	 * Taken from the web server on the first getThreadPool call after a web server is set, then
	 * cached.
	 */
	private ThreadPool _pool;
	/**
	 * Jobs added through onShutdown, run in registration order by doStop.
	 */
	private List<Runnable> _cleaningJobs = new ArrayList<Runnable>();

	private WebServer _webServer;
	private SystemConfiguration _sysConfig = new SystemConfiguration();
	private AbstractDataAccessor _dataAccessor = new DerbyDataAccessor();
	private DevEndpoints _devEndpoints = new DevEndpoints();
	/**
	 * Stays null until setSessionManager is called; attachSessionListeners depends on it.
	 */
	private KESessionManager _sessionManager = null;		 
	private LoginService _loginService = null;
	private UserManager _userManager = new UserManager();
	private DeviceManager _deviceManager = new DeviceManager();
	private EventManager _eventManager = new EventManager();
	private AppAuthenticator _authenticator = new AppAuthenticator();
	private AccessController _accessController = new KEAccessController();
	private ConnectionManager _connectionManager = new ConnectionManager();
	private ServiceInterface _SIF = new TestSIF();
	private KEKeystore _keystore = KEKeystore.getInstance();
	/**
	 * Resolving this field fixes the GlobalPolicy choice, which reads the lite flag at that
	 * moment, so setLiteFlag must run before the first container() call.
	 */
	private LicenseManager _licenseManager = GlobalPolicy.getLicenseManager();

	private static int _managerStatus = NOT_STARTED;

	/**
	 * Constructing the instance runs every field initializer above, which creates each manager and
	 * resolves the policy and license manager.
	 */
	public static Global container() {
		if (_instance == null) _instance = new Global();
		return _instance;
	}

	public static boolean isLite() {
		return liteFlag ;
	}

	/**
	 * start() from AbstractLifeCycle runs doStart; any failure during startup prints the trace and
	 * ends the JVM with status -1.
	 */
	public static void init() {
		try {
			container().start();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	protected void doStart() throws Exception {
		// getLocalAddr refreshes the interface list and returns null when it is empty; the manager
		// cannot run without an address and exits.
		if (getLocalAddr() == null) {
			LOG.warn("Cannot get local ip address.");
			System.exit(-1);
		}
		// Order matters: storage, events and configuration come up first, then the license check,
		// then the remaining managers. Reordering changes which subsystems are ready when each
		// later init() runs.
		_dataAccessor.init();
		_eventManager.init();
		_sysConfig.init();
		_licenseManager.doStart();

		_SIF.init();
		_deviceManager.init();
		_authenticator.init();
		_userManager.init();
		_accessController.init();
		_connectionManager.init();
		_devEndpoints.init();
		// Jetty's shutdown thread stops this lifecycle when the JVM exits, which leads to doStop.
		ShutdownThread.register(this);
		setManagerStatus(STARTED);
		// Runs after every manager is initialized; LitePolicy.onStart uses the user manager and
		// system configuration.
		GlobalPolicy.onStart();
	}

	protected void doStop() throws Exception {
		// The data accessor is closed before the cleaning jobs run, so jobs registered with
		// onShutdown cannot rely on it.
		_dataAccessor.close();
		Logback.flush();
		for (Runnable r : container()._cleaningJobs) {
			r.run();
		}
		_licenseManager.doClose();
		setManagerStatus(STOPPED);
	}

	// managers
	public static UserManager getUserManager() {
		return container()._userManager;
	}
	public static void setUserManager(UserManager userManager) {
		container()._userManager = userManager;
	}
	public static DeviceManager getDeviceManager() {
		return container()._deviceManager;
	}
	public static EventManager getEventManager() {
		return container()._eventManager;
	}
	public static void setDeviceManager(DeviceManager devManager) {
		container()._deviceManager = devManager;
	}
	public static AccessController getAccessController() { return container()._accessController;	}
	public static void setAccessController(AccessController accessController) {
		container()._accessController = accessController;
	}
	public static AbstractDataAccessor getDataAccessor() {
		return container()._dataAccessor;
	}
	public static void setDataAccessor(AbstractDataAccessor dataAccessor) {
		container()._dataAccessor = dataAccessor;
	}
	public static DevEndpoints getDevEndpoints() {
		return container()._devEndpoints;
	}
	public static void setDevEndpoints(DevEndpoints devEndpoints) {
		container()._devEndpoints = devEndpoints;
	}
	public static KESessionManager getSessionManager() {
		return container()._sessionManager;
	}
	public static void setSessionManager(KESessionManager sessionManager) {
		container()._sessionManager = sessionManager;
	}
	public static AppAuthenticator getAuthenticator() {
		return container()._authenticator;
	}
	public static void setAuthenticator(AppAuthenticator authenticator) {
		container()._authenticator = authenticator;
	}
	public static ServiceInterface getSIF() {
		return container()._SIF;
	}

	public static WebConfig getWebConfig() {
		return container()._sysConfig.getWebConfig();
	}
	public static WebServer getWebServer() {
		return container()._webServer;
	}
	public static void setWebServer(WebServer webServer) {
		container()._webServer = webServer;
	}

	public static KEKeystore getKeystore() {
		return container()._keystore;
	}

	public static LicenseManager getLicenseManager() { return container()._licenseManager; }
	public static boolean isLicensed() {
		return container()._licenseManager.isValid();
	}

	/**
	 * Builds the identity this manager reports to devices from the configured server id, name and
	 * device port. The device type depends on the lite flag, and the firmware and hardware
	 * versions are fixed at 1.
	 */
	public DeviceVerInfo _getManagerVerInfo(String incomeIpAddr) {
		DeviceVerInfo dver = new DeviceVerInfo();
		WebConfig webConfig = _sysConfig.getWebConfig();
		ServerProperties sp = webConfig.getThisServer();
		dver.devId = Utils.stringToHex(sp.getId());
		dver.devName = sp.getName();
		// device type code: lite manager or full manager
		dver.devType = (short) (isLite() ? Device.DT_ManagerLite : Device.DT_Manager);
		dver.fwVersion = 1;
		dver.hwVersion = 1;
		// The cast keeps the low 16 bits, so a port above 32767 is stored as a negative value;
		// 40000 becomes -25536.
		dver.port = (short)webConfig.getDeviceInterfacePort();
		if(incomeIpAddr == null){
			if (_getLocalAddr() == null) {
				dver.ipAddr = new byte[] {0,0,0,0};
			} else {
				dver.ipAddr = _getLocalAddr().getAddress();
			}
		}else{
			try {
				dver.ipAddr = InetAddress.getByName(incomeIpAddr).getAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				dver.ipAddr = new byte[] {0,0,0,0};
			}
		}
		return dver;
	}

	public static DeviceVerInfo getManagerVerInfo(String incomeIpAddr) {
		return container()._getManagerVerInfo(incomeIpAddr);
	}

	/**
	 * Each call rescans the network interfaces before picking the first address, so two calls in a
	 * row can return different results.
	 */
	private InetAddress _getLocalAddr() { _refreshLocalAddr(); return (_localAddr.length > 0) ? _localAddr[0] : null; }
	public static InetAddress getLocalAddr() {
		return container()._getLocalAddr();
	}

	private InetAddress[] _refreshLocalAddr() {
		CNetwork.refreshNetInterfaces();
		_localAddr = CNetwork.getAllNetAddrs();
		return _localAddr;
	}
	public static InetAddress[] refreshLocalAddr() {
		return container()._refreshLocalAddr();
	}

	/**
	 * Requires at least one local address, because getLocalAddr returns null when none exists.
	 */
	public static String getManagerIP() {
		return getLocalAddr().getHostAddress();
	}
	/**
	 * Rescans the interfaces and returns every address in text form, in the order the scan
	 * produced them.
	 */
	public static String[] getManagerIPs() {
		InetAddress[] addrs = refreshLocalAddr();
		String[] res = new String[addrs.length];
		for (int i = 0; i < addrs.length; i++) {
			res[i] = addrs[i].getHostAddress();
		}
		return res;
	}

	public static int getManagerPort() {
		return getWebConfig().getDeviceInterfacePort();
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		_connectionManager = connectionManager;
	}
	public static ConnectionManager getConnectionManager() {
		return container()._connectionManager;
	}

	/**
	 * setSessionManager must have been called first, because getSessionManager returns null until
	 * then.
	 */
	private void _attachSessionListeners() {
		getSessionManager().addEventListener(getUserManager());
	}

	public static void attachSessionListeners(){
		container()._attachSessionListeners();
	}

	public static SystemConfiguration getSysConfiguration() {
		return container()._sysConfig;
	}

	public static LoginService getLoginService() {
		return container()._loginService ;
	}

	public static void setLoginService(LoginService loginService) {
		container()._loginService = loginService;
	}

	public static void onShutdown(Runnable r) {
		container()._cleaningJobs.add(r);
	}

	public static List<String> getIpFilter() {
		List<String> ipFilter = new ArrayList<String>();
		return ipFilter;
	}

	public static int getManagerStatus() {
		return _managerStatus;
	}

	public static void setManagerStatus(int managerStatus) {
		_managerStatus = managerStatus;
	}

	public static GlobalSettings getGlobalSettings(){
		return container()._sysConfig.getGlobalSettings();
	}

	/**
	 * Looks up the configured anonymous user id; returns null when no user has that id.
	 */
	public static String getAutoLoginUserName(){
		String userId = getGlobalSettings().getAnonymousUserId();
		User u = container()._userManager.getUser(null, userId);
		if(u == null){
			return null;
		}
		return u.getName();
	}
	
	/**
	 * Returns null until a web server is set. Once a pool is cached, a later setWebServer does not
	 * replace it.
	 */
	private ThreadPool _getThreadPool() { if(_pool == null && _webServer !=null) _pool = _webServer.getThreadPool(); return _pool; }
	public static ThreadPool getThreadPool() {
		return container()._getThreadPool();
	}

	/**
	 * Returns false when no pool is available yet; otherwise it returns whatever the pool's
	 * dispatch reports.
	 */
	public static boolean dispatch(Runnable task){
		ThreadPool pool = getThreadPool();
		if(pool != null){
			return pool.dispatch(task);
		}
		return false;
	}

	public static void shutdown() {
		shutdown(0);
	}

	/**
	 * Polls once per second while Logback has pending tasks, giving up after WAIT_SMTP_TIMEOUT. An
	 * interrupt only cuts one sleep short and the loop keeps checking.
	 */
	private static void shutdownNow() {
		ApplicationInstanceManager.close();
		long startTick = System.currentTimeMillis();
		while (Logback.isTaskPending() && System.currentTimeMillis() - startTick < WAIT_SMTP_TIMEOUT) {
			LOG.debug("Waiting Email log to complete...");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		System.exit(0);
	}

	/**
	 * A zero delay exits on the calling thread and does not return. Otherwise a Timer thread exits
	 * after delay milliseconds, and a negative delay makes Timer.schedule throw
	 * IllegalArgumentException.
	 */
	public static void shutdown(int delay) {
		if(delay == 0){
			shutdownNow();
		}else{
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					shutdownNow();
				}
			}, delay);
		}
	}

	public static EC reboot() {
		return shutdown(null, 10000,true);
	}
	
	/**
	 * The delay is raised to at least 10 seconds, so 3000 becomes 10000. A plain shutdown first
	 * posts a ShutdownNotifyEvent carrying the delay for the given session, then schedules the
	 * exit. A reboot hands the delay to ManagerMain.restartApplication. SUCCESS only means the
	 * action was scheduled, and the process ends later.
	 */
	public static EC shutdown(String sessionId, int delay, boolean reboot) {
		if(delay < 10000){
			delay = 10000;
		}
		if(!reboot) {
			container()._eventManager.post(new ShutdownNotifyEvent(reboot, delay), sessionId);
			shutdown(delay);//shutdown
		} else {
			try {
				ManagerMain.restartApplication(null, delay);
			} catch (IOException e) {
				e.printStackTrace();
				return EC.RESTART_APPLICATION_ERROR;
			}
		}

		return EC.SUCCESS;
	}

	/**
	 * Must be set before GlobalPolicy first resolves a policy; after that the cached policy
	 * ignores this flag.
	 */
	public static void setLiteFlag(boolean lite){
		liteFlag = lite ;
	}
}
