package com.obterel.KX.manager.security;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A server of Debian (slapd, freeradius) run for a test on 127.0.0.1 at a free port, from a
 * temp folder of its own that holds its configuration and its output (out.log). close() ends it
 * and removes the folder. A missing binary fails the start.
 */
class LoopbackServer implements AutoCloseable {
	final File dir;
	final int port;
	/**
	 * Holds only the most recently started process, because run() overwrites it: in slapd() it is
	 * slapadd until slapd is launched, and close() stops only the last one.
	 */
	private Process _process;

	private LoopbackServer(int port) throws IOException {
		dir = Files.createTempDirectory("kxserver").toFile();
		this.port = port;
	}

	/**
	 * slapd with one database, dc=kx,dc=test, whose root is cn=admin,dc=kx,dc=test with
	 * rootPassword, loaded with the entries of ldif.
	 */
	static LoopbackServer slapd(String rootPassword, String ldif) throws Exception {
		// Port 0 lets the OS pick a free TCP port on the loopback address; the socket is closed
		// right after its port is read so slapd can bind that port.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		LoopbackServer s = new LoopbackServer(free.getLocalPort());
		free.close();
		// slapd.conf names dir/db as the mdb directory, so it has to exist before slapadd writes
		// the database into it.
		new File(s.dir, "db").mkdir();
		s.write("slapd.conf", "include /etc/ldap/schema/core.schema\n"
				+ "include /etc/ldap/schema/cosine.schema\n"
				+ "include /etc/ldap/schema/inetorgperson.schema\n"
				+ "modulepath /usr/lib/ldap\nmoduleload back_mdb\n"
				+ "pidfile " + s.dir + "/slapd.pid\n"
				+ "database mdb\nsuffix \"dc=kx,dc=test\"\nrootdn \"cn=admin,dc=kx,dc=test\"\n"
				+ "rootpw " + rootPassword + "\ndirectory " + s.dir + "/db\n");
		s.write("data.ldif", ldif);
		String conf = new File(s.dir, "slapd.conf").getPath();
		// slapadd loads the LDIF into the database offline, before slapd runs; its exit code is
		// awaited below and a non-zero one fails with all it printed.
		s.run("/usr/sbin/slapadd", "-f", conf, "-l", new File(s.dir, "data.ldif").getPath());
		if (s._process.waitFor() != 0) {
			throw new IOException("slapadd failed: " + s.log());
		}
		// -d 0 keeps slapd in the foreground, so the Process is the server itself and destroy() in
		// close() reaches it.
		s.run("/usr/sbin/slapd", "-f", conf, "-h", "ldap://127.0.0.1:" + s.port + "/", "-d", "0");
		// Every 200 ms a TCP connect with a 1 s timeout is tried; the first accepted connect
		// returns the server, and each failure lets checkAlive() decide whether to give up, since
		// the loop has no other exit.
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(200)) {
			try (Socket c = new Socket()) {
				c.connect(new InetSocketAddress("127.0.0.1", s.port), 1000);
				return s;
			} catch (IOException e) {
				s.checkAlive(end);
			}
		}
	}

	/**
	 * freeradius with one client, 127.0.0.1 with secret, and a users file; PAP only.
	 */
	static LoopbackServer freeradius(String secret, String users) throws Exception {
		// RADIUS listens on UDP, so a UDP socket on port 0 finds the free port; it is closed so
		// freeradius can bind it.
		DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		LoopbackServer s = new LoopbackServer(free.getLocalPort());
		free.close();
		s.write("users", users);
		// raddbdir, confdir, logdir, run_dir, radacctdir and the pid file all point into dir; the
		// files module reads the users file during authorize and pap then checks the password.
		s.write("radiusd.conf", "prefix = /usr\nexec_prefix = /usr\nsysconfdir = /etc\nlocalstatedir = /var\n"
				+ "sbindir = /usr/sbin\nlibdir = /usr/lib/freeradius\nname = freeradius\n"
				+ "raddbdir = " + s.dir + "\nconfdir = " + s.dir + "\nlogdir = " + s.dir + "\nrun_dir = " + s.dir + "\n"
				+ "radacctdir = " + s.dir + "\npidfile = " + s.dir + "/radiusd.pid\n"
				+ "log {\n\tdestination = stdout\n}\n"
				+ "client test {\n\tipaddr = 127.0.0.1\n\tsecret = " + secret + "\n}\n"
				+ "modules {\n\tpap {\n\t}\n\tfiles {\n\t\tfilename = " + s.dir + "/users\n\t}\n}\n"
				+ "server default {\n\tlisten {\n\t\ttype = auth\n\t\tipaddr = 127.0.0.1\n\t\tport = " + s.port + "\n\t}\n"
				+ "\tauthorize {\n\t\tfiles\n\t\tpap\n\t}\n"
				+ "\tauthenticate {\n\t\tAuth-Type PAP {\n\t\t\tpap\n\t\t}\n\t}\n}\n");
		// -f keeps freeradius in the foreground, -x adds debug output and -l stdout sends the log
		// to standard output, which run() redirects into out.log where the readiness line is
		// looked for.
		s.run("/usr/sbin/freeradius", "-f", "-x", "-l", "stdout", "-d", s.dir.getPath());
		// A UDP port answers no connect, so readiness is read from out.log instead, reread every
		// 200 ms until the ready line appears.
		for (long end = System.currentTimeMillis() + 20000; !s.log().contains("Ready to process requests"); Thread.sleep(200)) {
			s.checkAlive(end);
		}
		return s;
	}

	private void write(String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Output is appended rather than truncated, so what slapadd printed stays ahead of the slapd
	 * output in the same out.log; stderr is merged into it.
	 */
	private void run(String... cmd) throws IOException {
		_process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.log"))).start();
	}

	/**
	 * Throws when the process has exited or the deadline end, in milliseconds since the epoch, has
	 * passed, putting the whole log into the message.
	 */
	private void checkAlive(long end) throws IOException {
		if (!_process.isAlive() || System.currentTimeMillis() > end) {
			throw new IOException("The server did not start: " + log());
		}
	}

	String log() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "out.log").toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws Exception {
		// Waiting for the process to exit after destroy() ensures the server no longer writes into
		// dir while it is deleted.
		_process.destroy();
		_process.waitFor();
		// Deletes the files in dir and those inside its direct subdirectories such as db, then the
		// subdirectories and dir itself; File.delete() removes a directory only when it is empty,
		// so this order is needed.
		for (File f : dir.listFiles()) {
			for (File g : f.isDirectory() ? f.listFiles() : new File[0]) {
				g.delete();
			}
			f.delete();
		}
		dir.delete();
	}
}
