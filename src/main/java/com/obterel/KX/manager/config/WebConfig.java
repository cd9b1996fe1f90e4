/*
 * Finds where the manager runs and holds the web and device network settings that the rest of the
 * manager reads. The constructor loads build properties from the classpath, then checks where the
 * code containing ManagerMain was loaded from. That decides between jar mode, with the work
 * directory beside the jar and the war name taken from the properties, and development mode, which
 * uses the products directory. It then makes sure the realm properties and keystore files exist
 * there, copying defaults when they are missing, and hands the keystore path to KEKeystore. The
 * remaining fields are port, timing and path values with plain getters and setters, some of which
 * SystemConfiguration overwrites from stored settings.
 */
package com.obterel.KX.manager.config;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.ManagerMain;
import com.obterel.KX.manager.security.KEKeystore;
import com.obterel.KX.manager.webserver.ServerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.ProtectionDomain;
import java.util.Properties;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class WebConfig {

	private static final Logger LOG = Log.getLogger(WebConfig.class);

	private static final String DEFAULT_KEYSTORE_FILE = "sslcert/keystore";
	private String keystorePath = null;
	private static final String DEFAULT_REALM_PATH = "realm/realm.properties";
	private static final String DEFAULT_RESOURCES_PATH = "src/main/resources/";
	private static final String DEFAULT_WORKING_DIR = "products";

	/**
	 * This is looked up through the thread's context class loader, not the file system.
	 */
	private static String PROPERTIES_FILE = "kemanager.properties";

	/* WEB INFORMATION *************************************** */
	// this is the server port
	private int httpPort = 8080;
	// secure port server can listen, this specifies the
	// forwarding to port.
	private int httpsPort = 8443;
	// device interface port
	private int deviceInterfacePort = 9110;
	/**
	 * This is kept equal to deviceInterfacePort whenever setDeviceInterfacePort is used.
	 */
	private int deviceInterfaceSSLPort = 9110;
	private int udpListenPort = 9110;
	private int broadcastPort = 9000;
	// from session of disconnection to close (ms)
	private int deviceNetIdleTime = 60000;
	// retry times before socket close
	private int retryBeforeClose = 4;
	//device poke idle time (ms)
	private int devicePokeIdleTime = 30000;
	//retry times before socket close
	private int pokeRetryBeforeClose = 1;
	// flag to secure device port
	private boolean deviceInterfaceSSL = true;
	private String cipherDiffieHellman = "default";
	// flag to autoadd device
	private boolean autoAddDevice = false;

	private String webxml = "WEB-INF/web.xml";
	private String webPath = "src/main/webapp";

	/**
	 * This stays null until the constructor builds it from the work directory.
	 */
	private String _realmProperties = null;
	private String _realmName = "KXRealm";

	/**
	 * This is set only in jar mode, to the war file beside the jar.
	 */
	private String _war = null;
	private String _workDir;
	private boolean _runAsJar;

	private int maxThreads = 10000;

	private ServerProperties _thisServer = new ServerProperties();

	private Properties _managerProperties = new Properties();

	/**
	 * This returns the live Properties object, so a caller's changes are seen by every getter
	 * here.
	 */
	public Properties getMangerProperties() {
		return _managerProperties;
	}

	public String getVersion() {
		return _managerProperties.getProperty("kemanager.version");
	}

	/**
	 * The factory is built with cipherDiffieHellman, which stays "default" unless setDiffieHellman
	 * changed it.
	 */
	public SslContextFactory newSSLContextFactory() {
		return KEKeystore.newSSLContextFactory(cipherDiffieHellman);
	}
	public String getProductFinalName() {
		return _managerProperties.getProperty("kemanager.finalName");
	}

	public String getBuildTimestamp() {
		return _managerProperties.getProperty("kemanager.buildTimestamp");
	}

	/**
	 * This also sets the global lite flag from kemanager.lite, treating a missing key as false. An
	 * IOException is printed and leaves whatever was already loaded.
	 */
	private void readPropertyFile() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream stream = loader.getResourceAsStream(PROPERTIES_FILE);
		try {
			_managerProperties.load(stream);
			Global.setLiteFlag(Boolean.parseBoolean(_managerProperties
					.getProperty("kemanager.lite", "false")));
			String version = _managerProperties.getProperty("kemanager.version");
			String buildTime = _managerProperties.getProperty("kemanager.buildTimestamp");
			LOG.info("Build timestamp=[{}]  Version=[{}]", buildTime, version);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When no final name is set, this falls back to kemanager-<version>.war, so version 1.2 gives
	 * kemanager-1.2.war and a missing version gives kemanager-null.war.
	 */
	private String getWarName() {
		String warName;
		String finalName = getProductFinalName();
		if (finalName == null)
			warName = "kemanager-" + getVersion() + ".war";
		else
			warName = finalName + ".war";

		LOG.debug("Webapp war name: {}", warName);
		return warName;
	}

	/**
	 * This takes ownership of in and closes it, together with the output, in the finally block
	 * even when copying fails. Missing parent directories and the file itself are created first,
	 * and an existing file is overwritten. The loop copies 1024 bytes at a time until read returns
	 * -1, and the result is always 0.
	 */
	public int copyToFile(InputStream in, String outFileName) throws IOException {
		OutputStream destination = null;
		File destFile = new File(outFileName.replace('/', File.separatorChar));

		System.out.println(destFile.getAbsolutePath());

		if (!destFile.exists()) {
			System.out.println("Created");
			destFile.getParentFile().mkdirs();
			destFile.createNewFile();
		}

		try {
			destination = new FileOutputStream(destFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				destination.write(buffer, 0, length);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
		return 0;
	}

	/**
	 * This does nothing when fileName already exists. Otherwise the default comes from the class
	 * loader in jar mode or from src/main/resources in development mode. A missing resource or a
	 * copy error is printed, not thrown, so the constructor carries on.
	 */
	private int checkFileInSite(String fileName, String defaultFileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			try {
				InputStream in;
				if (_runAsJar) {
					in = getClass().getClassLoader().getResourceAsStream(defaultFileName);
					if (in == null)
						throw new FileNotFoundException("NULL: " + defaultFileName);
				} else {
					File defaultFile = new File(DEFAULT_RESOURCES_PATH + defaultFileName);
					in = new FileInputStream(defaultFile);
				}
				copyToFile(in, fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public WebConfig() {
		readPropertyFile();

		ProtectionDomain protectionDomain = ManagerMain.class
				.getProtectionDomain();
		// The code source location is a URL, so its path may carry percent escapes such as %20 for
		// a space. Decoding gives the real file name, and new File then normalises the separators.
		URL location = protectionDomain.getCodeSource().getLocation();
		String jarName = location.getPath();

		try {
			jarName = URLDecoder.decode(jarName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		jarName = new File(jarName).getPath();

		// The work directory keeps its trailing separator, so a/b/m.jar gives a/b/ and the default
		// paths can be appended directly.
		if (jarName.endsWith(".jar")) {
			int pos = jarName.lastIndexOf(File.separator);
			_workDir = jarName.substring(0, pos + 1);
			_runAsJar = true;
			_war = _workDir + getWarName();
		} else {
			_workDir = DEFAULT_WORKING_DIR + File.separator;
			_runAsJar = false;
		}

		// This is always null at this point because no setter can run before the constructor.
		// Forward slashes in the default paths are then switched to the platform separator.
		if (_realmProperties == null) {
			_realmProperties = _workDir + DEFAULT_REALM_PATH;
		}
		_realmProperties = _realmProperties.replace('/', File.separatorChar);
		checkFileInSite(_realmProperties, DEFAULT_REALM_PATH);

		if (keystorePath == null)
			keystorePath = _workDir + DEFAULT_KEYSTORE_FILE;
		keystorePath = keystorePath.replace('/', File.separatorChar);

		// The keystore must be in place before KEKeystore is told its path.
		checkFileInSite(keystorePath, DEFAULT_KEYSTORE_FILE);
		KEKeystore.setKeystorePath(keystorePath);
	}

	public String getWar() {
		return _war;
	}

	public void setWar(String war) {
		_war = war;
	}

	public String getRealmProperties() {
		return _realmProperties;
	}

	public void setRealmProperties(String realmProperties) {
		_realmProperties = realmProperties;
	}

	public String getRealmName() {
		return _realmName;
	}

	public void setRealmName(String realmName) {
		_realmName = realmName;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}

	public String getWebxml() {
		return webxml;
	}

	public void setWebxml(String webxml) {
		this.webxml = webxml;
	}

	public String getWebPath() {
		return webPath;
	}

	public void setWebPath(String webPath) {
		this.webPath = webPath;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public ServerProperties getThisServer() {
		return _thisServer;
	}

	public void setThisServer(ServerProperties thisServer) {
		_thisServer = thisServer;
	}

	public int getBroadcastPort() {
		return broadcastPort;
	}

	public int getDeviceInterfacePort() {
		return deviceInterfacePort;
	}

	/**
	 * This also sets the SSL device port, so both share one value after this call.
	 */
	public void setDeviceInterfacePort(int deviceInterfacePort) {
		this.deviceInterfacePort = deviceInterfacePort;
		setDeviceInterfaceSSLPort(deviceInterfacePort);
	}

	public boolean isDeviceInterfaceSSL() {
		return deviceInterfaceSSL;
	}

	public void setDeviceInterfaceSSL(boolean deviceInterfaceSSL) {
		this.deviceInterfaceSSL = deviceInterfaceSSL;
	}

	public boolean isAutoAddDevice() {
		return autoAddDevice;
	}

	public void setAutoAddDevice(boolean autoAddDevice) {
		this.autoAddDevice = autoAddDevice;
	}

	public int getDeviceNetIdleTime() {
		return deviceNetIdleTime;
	}

	public void setDeviceNetIdleTime(int deviceNetIdleTime) {
		this.deviceNetIdleTime = deviceNetIdleTime;
	}

	public int getRetryBeforeClose() {
		return retryBeforeClose;
	}

	public void setRetryBeforeClose(int retryBeforeClose) {
		this.retryBeforeClose = retryBeforeClose;
	}

	public int getDevicePokeIdleTime() {
		return devicePokeIdleTime;
	}

	public void setDevicePokeIdleTime(int devicePokeIdleTime) {
		this.devicePokeIdleTime = devicePokeIdleTime;
	}

	public int getPokeRetryBeforeClose() {
		return pokeRetryBeforeClose;
	}

	public void setPokeRetryBeforeClose(int pokeRetryBeforeClose) {
		this.pokeRetryBeforeClose = pokeRetryBeforeClose;
	}

	public int getUdpListenPort() {
		return udpListenPort;
	}

	public void setUdpListenPort(int udpListenPort) {
		this.udpListenPort = udpListenPort;
	}

	public void setBroadcastPort(int broadcastPort) {
		this.broadcastPort = broadcastPort;
	}

	public int getDeviceInterfaceSSLPort() {
		return deviceInterfaceSSLPort;
	}

	public void setDeviceInterfaceSSLPort(int deviceInterfaceSSLPort) {
		this.deviceInterfaceSSLPort = deviceInterfaceSSLPort;
	}

	public void setDiffieHellman(String diffieHellman) {
		cipherDiffieHellman = diffieHellman;
	}

}
