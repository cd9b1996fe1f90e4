package com.obterel.KX.manager.main;

import com.obterel.KX.manager.config.WebConfig;
import com.obterel.KX.manager.events.ErrorLogger;
import com.obterel.KX.manager.events.ShutdownNotifyEvent;
import com.obterel.KX.manager.messagequeue.Transporter;
import com.obterel.KX.manager.security.HybridLoginService;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Process entry point. It guards against a second instance, wires the web server, session manager
 * and login realm into Global, applies command-line overrides and starts the servers.
 */
public class ManagerMain {
	private static final Logger LOG = Log.getLogger(ManagerMain.class);

	public static void main(String[] args) {
		// When another instance already holds the registration, this process logs a warning and
		// exits with status 0.
		if (!ApplicationInstanceManager.registerInstance()) {
			LOG.warn("Another instance of this application is already running.  Exiting.");
			System.exit(0);
		}

		ApplicationInstanceManager
				.setApplicationInstanceListener(new ApplicationInstanceManager.ApplicationInstanceListener() {
					@Override
					public void newInstanceCreated() {
						LOG.warn("A new kemanager instance is detected...");

					}
				});

		final WebConfig webcfg = Global.getWebConfig();
		final KESessionManager sessionManager = new KESessionManager();
		final LoginService realm = new HybridLoginService();
		final WebServer KXWebServer = new WebServer(webcfg, sessionManager,
				realm);
		final Transporter KEService = new Transporter(webcfg, KXWebServer);

		Global.setWebServer(KXWebServer);
		Global.setSessionManager(sessionManager);
		Global.setLoginService(realm);

		Global.init();

		// Options change the shared webcfg after WebServer and Transporter were built with it but
		// before either starts. A prefix is cut by its length, so "--http=8080" gives 8080.
		// Unknown arguments are ignored, and a non-numeric port throws out of main before any
		// server thread starts.
		if (args.length > 0) {
			for (String arg : args) {
				if (arg.startsWith("--http=")) {
					webcfg.setHttpPort(Integer.parseInt(arg.substring(7)));
				} else if (arg.startsWith("--https=")) {
					webcfg.setHttpsPort(Integer.parseInt(arg.substring(8)));
				} else if (arg.startsWith("--ssl=")) {
					// Only the exact value "1" enables device-interface SSL; any other value
					// disables it.
					webcfg.setDeviceInterfaceSSL(arg.substring(6).equals("1"));
				} else if (arg.startsWith("--cipherdh=")) {
					webcfg.setDiffieHellman(arg.substring(11));
				}
			}
		}

		// Both join() calls block, so the servers run off the main thread. The web server starts
		// first. If it fails to start, KEService is never started. A KEService failure is only
		// printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					KXWebServer.start();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								KEService.start();
								KEService.join();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					KXWebServer.join();
				} catch (Exception e) {
					e.printStackTrace();
					LOG.warn("Fatal error when starting server{}",
							(e.getMessage() == null ? "" : (": " + e
									.getMessage())));

				}
			}
		}).start();
	}

	public static void restartApplication(Runnable runBeforeRestart)
			throws IOException {
		// Uses the default delay of 5000 ms.
		restartApplication(runBeforeRestart, WAIT_MILISECONDS_BEFORE_SHUTDOWN);
	}

	private static final int WAIT_MILISECONDS_BEFORE_SHUTDOWN = 5000;
	public static final String SUN_JAVA_COMMAND = "sun.java.command";

	/**
	 * Rebuilds the current java command line, leaving out debug agent arguments, and relaunches it
	 * from a shutdown hook. Under a service wrapper it only prints a marker. In both cases it then
	 * announces the shutdown and calls Global.shutdown(delay).
	 */
	public static void restartApplication(Runnable runBeforeRestart, int delay)
			throws IOException {
		try {
			// java binary
			String javaExe = "java";
			// vm arguments
			List<String> vmArguments = ManagementFactory
					.getRuntimeMXBean().getInputArguments();
			// init the command to execute, one argument a word, add the vm args
			final List<String> cmd = new ArrayList<String>();
			cmd.add(javaExe);
			for (String arg : vmArguments) {
				// Debug agent: suppress it to avoid errors in new process
				if (!arg.contains("-agentlib")) {
					cmd.add(arg);
				}
			}

			// program main and program arguments (be careful a sun property.
			// might not be supported by all JVM)
			String[] mainCommand = System.getProperty(SUN_JAVA_COMMAND).split(
					" ");
			// program main is a jar
			if (mainCommand[0].endsWith(".jar")) {
				// A main name ending in ".jar" is relaunched with -jar; otherwise the current
				// class path is passed with -cp.
				cmd.add("-jar");
				cmd.add((new File(mainCommand[0])).getPath());
			} else { // program main is a class
				// The class path is one argument, spaces and all.
				cmd.add("-cp");
				cmd.add(System.getProperty("java.class.path"));
				cmd.add(mainCommand[0]);
			}
			// finally add program arguments
			for (int i = 1; i < mainCommand.length; i++) {
				cmd.add(mainCommand[i]);
			}

			// When the rebuilt command contains wrapper.conf, no new process is spawned here; only
			// the marker line goes to standard output.
			String serviceTag = "wrapper.conf";
			if (cmd.toString().contains(serviceTag)) {
				System.out.println("restartkemanagernow!");
			} else {
				// execute the command in a shutdown hook, to be sure that all
				// the
				// resources have been disposed before restarting the
				// application
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						try {
							Runtime.getRuntime().exec(cmd.toArray(new String[0]));
						} catch (IOException e) {
							ErrorLogger.log(
									ManagerMain.class,
									"Cannot reboot application. Command line = {}",
									new Object[] { cmd });
							e.printStackTrace();
						}
					}
				});
			}

			// announce the pending shutdown
			Global.getEventManager()
					.post(new ShutdownNotifyEvent(true, delay));

			// execute some custom code before restarting
			if (runBeforeRestart != null) {
				// Runs after the ShutdownNotifyEvent is posted and before Global.shutdown.
				runBeforeRestart.run();
			}

			// exit
			Global.shutdown(delay);

		} catch (Exception e) {
			// something went wrong
			ErrorLogger.log(ManagerMain.class,
					"Error while trying to restart the application",
					new Object[] { e.getMessage() });
			// Any failure, including a missing sun.java.command property or an exception from
			// runBeforeRestart, surfaces as IOException.
			throw new IOException(
					"Error while trying to restart the application", e);
		}
	}
}
