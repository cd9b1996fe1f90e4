package com.obterel.KX.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.websocket.client.WebSocketTransport;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.rules.ExternalResource;

/**
 * The manager started as the README starts it (ManagerMain in its own process, from a working
 * folder of its own), and a client of its REST API over HTTPS with the session id of a login.
 */
public class RunningManager extends ExternalResource implements AutoCloseable {
	public static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * How long a CometD reply or event is awaited. Jetty 8's TLS connection can leave a message that
	 * the client's own sending thread read off the socket in its buffer until the next traffic on
	 * the connection; the server's answer to the held /meta/connect brings that within 30 s.
	 */
	public static final int COMETD_WAIT_SECONDS = 40;
	private static final String PROJECT = System.getProperty("user.dir");

	public final File dir;
	public final int https;
	private final List<String> _options;
	private boolean _lite;
	private Process _process;
	public String sessionId;
	private WebSocketClientFactory _factory;
	private BayeuxClient _cometd;

	/**
	 * options: the program's own (--http=, --ssl=, ...). The folder is new; scans go to this
	 * machine. As a class rule it starts before the class's tests and stops after them.
	 */
	public RunningManager(String... options) {
		_options = Arrays.asList(options);
		int port = 8443;
		for (String o : options) {
			if (o.startsWith("--https=")) {
				port = Integer.parseInt(o.substring(8));
			}
		}
		https = port;
		try {
			dir = Files.createTempDirectory("kxmanager").toFile();
			for (String file : new String[] { "sslcert/keystore", "realm/realm.properties" }) {
				Path copy = dir.toPath().resolve("products/" + file);
				Files.createDirectories(copy.getParent());
				Files.copy(Paths.get(PROJECT, "src/main/resources", file), copy);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		trustAll();
	}

	/**
	 * The lite edition, as a build with -Dkemanager.lite=true makes it: its kemanager.properties
	 * comes first on the class path, from a folder whose name has a space.
	 */
	public RunningManager lite() {
		_lite = true;
		return this;
	}

	@Override
	protected void before() throws Throwable {
		start();
	}

	@Override
	protected void after() {
		try {
			close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public RunningManager start() throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		if (_lite) {
			File lite = new File(dir, "lite edition");
			lite.mkdirs();
			Files.write(new File(lite, "kemanager.properties").toPath(),
					"kemanager.version=1.0.0\nkemanager.lite=true\n".getBytes(StandardCharsets.ISO_8859_1));
			cp = lite.getPath() + File.pathSeparator + cp;
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
		cmd.add("-Dkemanager.broadcast=127.0.0.1");
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add("com.obterel.KX.manager.main.ManagerMain");
		cmd.addAll(_options);
		_process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "manager.log")).start();
		awaitUp(60000);
		return this;
	}

	/**
	 * Waits until the program answers a login (the process itself may have been replaced by a
	 * restart).
	 */
	public void awaitUp(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				login("administrator", "password");
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw new IOException("The manager did not start: " + log(), e);
				}
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Waits until the program stops answering (a restart has begun), then until it answers a login
	 * again.
	 */
	public void awaitRestart(long ms) throws Exception {
		awaitDown(ms);
		awaitUp(ms);
	}

	/**
	 * Waits until the program no longer takes connections (while it stops, it may still answer
	 * with errors).
	 */
	public void awaitDown(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				get("/ws/system/loginpara");
			} catch (ConnectException e) {
				return;
			} catch (IOException e) {
				// still stopping
			}
			if (System.currentTimeMillis() > end) {
				throw new IOException("The manager did not stop: " + log());
			}
			Thread.sleep(200);
		}
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "manager.log").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Logs in with POST /ws/system/login and keeps the session id; returns the reply.
	 */
	public JsonNode login(String user, String password) throws IOException {
		JsonNode reply = request("POST", "/ws/system/login", "application/x-www-form-urlencoded",
				"username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
		if (reply.get("ec").getIntValue() == 0) {
			sessionId = reply.get("resp").get("sessionid").getTextValue();
		}
		return reply;
	}

	public static JsonNode json(String text) throws IOException {
		return JSON.readTree(text);
	}

	/** the result code of a WSResponse */
	public static int ec(JsonNode reply) {
		return reply.get("ec").getIntValue();
	}

	public JsonNode get(String path) throws IOException {
		return request("GET", path, null, null);
	}

	public JsonNode delete(String path) throws IOException {
		return request("DELETE", path, null, null);
	}

	public JsonNode post(String path, Object body) throws IOException {
		return request("POST", path, "application/json", JSON.writeValueAsString(body));
	}

	public JsonNode put(String path, Object body) throws IOException {
		return request("PUT", path, "application/json", JSON.writeValueAsString(body));
	}

	/**
	 * A multipart/form-data POST of name, value, name, value...; a byte[] value goes as a file.
	 * Returns the raw reply.
	 */
	public byte[] multipart(String path, Object... fields) throws IOException {
		String boundary = "kx" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			boolean file = fields[i + 1] instanceof byte[];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
					+ (file ? "; filename=\"" + fields[i] + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			body.write(file ? (byte[]) fields[i + 1] : String.valueOf(fields[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return call("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/**
	 * One call with the session id as ?sessionid=; the WSResponse as JSON.
	 */
	public JsonNode request(String method, String path, String contentType, String body) throws IOException {
		return JSON.readTree(new String(call(method, path, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8));
	}

	public byte[] call(String method, String path, String contentType, byte[] body) throws IOException {
		String sep = path.contains("?") ? "&" : "?";
		URL url = new URL("https://127.0.0.1:" + https + path + (sessionId == null ? "" : sep + "sessionid=" + sessionId));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			data.write(buf, 0, n);
		}
		if (c.getResponseCode() >= 400) {
			throw new IOException(method + " " + path + ": HTTP " + c.getResponseCode() + " " + data);
		}
		return data.toByteArray();
	}

	/**
	 * Subscribes a CometD client (WebSocket on /cometd) to the channel and waits until the server
	 * has confirmed it; the channel's messages come into the queue.
	 */
	public BlockingQueue<Message> subscribe(String channel) throws Exception {
		if (_cometd == null) {
			_factory = new WebSocketClientFactory();
			_factory.getSslContextFactory().setTrustAll(true);
			_factory.start();
			_cometd = new BayeuxClient("https://127.0.0.1:" + https + "/cometd", WebSocketTransport.create(null, _factory));
			_cometd.handshake();
			if (!_cometd.waitFor(20000, BayeuxClient.State.CONNECTED)) {
				throw new IOException("CometD did not connect");
			}
		}
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
		final BlockingQueue<Message> reply = new LinkedBlockingQueue<Message>();
		_cometd.getChannel(channel).subscribe(new ClientSessionChannel.MessageListener() {
			public void onMessage(ClientSessionChannel c, Message m) {
				messages.add(m);
			}
		}, new ClientSessionChannel.MessageListener() {
			public void onMessage(ClientSessionChannel c, Message m) {
				reply.add(m);
			}
		});
		Message confirmed = reply.poll(COMETD_WAIT_SECONDS, TimeUnit.SECONDS);
		if (confirmed == null || !confirmed.isSuccessful()) {
			throw new IOException("not subscribed to " + channel + ": " + confirmed);
		}
		return messages;
	}

	/**
	 * Publishes on the channel as the client of subscribe and returns the server's reply.
	 */
	public Message publish(String channel, Object data) throws Exception {
		final BlockingQueue<Message> reply = new LinkedBlockingQueue<Message>();
		_cometd.getChannel(channel).publish(data, new ClientSessionChannel.MessageListener() {
			public void onMessage(ClientSessionChannel c, Message m) {
				reply.add(m);
			}
		});
		return reply.poll(COMETD_WAIT_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Stops the process (and a process that a restart started in its place) and removes the folder.
	 */
	@Override
	public void close() throws Exception {
		if (_cometd != null) {
			_cometd.disconnect(2000);
			_factory.stop();
		}
		if (_process != null) {
			_process.destroy();
			_process.waitFor();
		}
		for (String pid : processes()) {
			new ProcessBuilder("kill", "-9", pid).start().waitFor();
		}
		deleteRecursive(dir);
	}

	/**
	 * The ids of the processes that run in the program's folder.
	 */
	public List<String> processes() {
		List<String> pids = new ArrayList<String>();
		File[] procs = new File("/proc").listFiles();
		for (File p : procs == null ? new File[0] : procs) {
			try {
				if (Files.readSymbolicLink(new File(p, "cwd").toPath()).equals(dir.toPath())) {
					pids.add(p.getName());
				}
			} catch (IOException e) {
				// not a process, or gone
			}
		}
		return pids;
	}

	private static void deleteRecursive(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteRecursive(c);
			}
		}
		f.delete();
	}

	private static void trustAll() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {
				}

				public void checkServerTrusted(X509Certificate[] c, String a) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String h, SSLSession s) {
					return true;
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
