package com.obterel.KX.manager.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Keeps a single instance of the manager: the first instance holds a listening socket on the
 * loopback address as its lock; a later one finds the port taken, tells the first instance and is
 * refused.
 */
public class ApplicationInstanceManager {
	private static final Logger LOG = Log.getLogger(ApplicationInstanceManager.class);
	private static final int SINGLE_INSTANCE_NETWORK_SOCKET = 44331;
	private static final String SINGLE_INSTANCE_SHARED_KEY = "$$NewInstance$$";

	private static ApplicationInstanceListener subListener;
	private static ServerSocket socket;
	private static Thread listener;

	public interface ApplicationInstanceListener {
		void newInstanceCreated();
	}

	/**
	 * Returns true when this is the only instance; false when another instance holds the lock (it
	 * is then told that a new instance was started).
	 */
	public static boolean registerInstance() {
		try {
			socket = new ServerSocket(SINGLE_INSTANCE_NETWORK_SOCKET, 10, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			LOG.debug("Port {} is taken, notifying the running instance", SINGLE_INSTANCE_NETWORK_SOCKET);
			try {
				Socket client = new Socket(InetAddress.getLoopbackAddress(), SINGLE_INSTANCE_NETWORK_SOCKET);
				OutputStream out = client.getOutputStream();
				out.write((SINGLE_INSTANCE_SHARED_KEY + "\n").getBytes("US-ASCII"));
				out.close();
				client.close();
			} catch (IOException e1) {
				LOG.warn("Cannot notify the running instance: {}", e1.getMessage());
			}
			return false;
		}

		final ServerSocket lock = socket;
		listener = new Thread(new Runnable() {
			public void run() {
				while (!lock.isClosed()) {
					try {
						Socket client = lock.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
						String message = in.readLine();
						if (SINGLE_INSTANCE_SHARED_KEY.equals(message)) {
							fireNewInstance();
						}
						in.close();
						client.close();
					} catch (IOException e) {
						// the lock was closed
					}
				}
			}
		}, "ApplicationInstanceManager");
		listener.setDaemon(true);
		listener.start();
		return true;
	}

	public static void setApplicationInstanceListener(ApplicationInstanceListener listener) {
		subListener = listener;
	}

	private static void fireNewInstance() {
		if (subListener != null) {
			subListener.newInstanceCreated();
		}
	}

	/**
	 * Frees the lock at once, so that a new process can start while this one shuts down. The port
	 * is free only when the listener has left accept, so this waits for it.
	 */
	public static void close() {
		if (socket != null) {
			try {
				socket.close();
				listener.join(5000);
			} catch (IOException e) {
				LOG.ignore(e);
			} catch (InterruptedException e) {
				LOG.ignore(e);
			}
			socket = null;
		}
	}
}
