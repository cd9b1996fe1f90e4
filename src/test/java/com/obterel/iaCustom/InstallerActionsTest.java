/*
 * Runs each installer action through InstallerHost.run, by class name, phase and a map of
 * installer variables. Each test checks the action's exit code and its effect on files, user
 * preferences or timing. Dialog answers are fed as one line on standard input. The standard input
 * and the preferences node the actions write are put back after every test.
 */
package com.obterel.iaCustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import installer.InstallerHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each installer action run the way the installer host runs it: variables through substitute,
 * dialogs answered on the console.
 */
public class InstallerActionsTest {
	/**
	 * Ends in a dot, so appending a simple class name gives the full one.
	 */
	private static final String PKG = "com.obterel.iaCustom.";
	/**
	 * Taken when JUnit builds the instance for a test, before answer replaces System.in.
	 */
	private final InputStream _stdin = System.in;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreConsole() throws Exception {
		System.setIn(_stdin);
		// Cleared so the folders one test records do not reach the next.
		Preferences.userRoot().node("com/obterel/kemanager/installer").clear();
	}

	/**
	 * Pairs alternate names and values into a map. An odd count ends in
	 * ArrayIndexOutOfBoundsException, and no arguments give an empty map.
	 */
	private static Map<String, String> vars(String... nameValues) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			m.put(nameValues[i], nameValues[i + 1]);
		}
		return m;
	}

	/**
	 * ZGStandardDialog reads System.in byte by byte up to the newline, so this line is the answer
	 * to the next dialog shown.
	 */
	private static void answer(String line) {
		System.setIn(new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void confFileIsRewrittenWithVariablesAndNoComments() throws Exception {
		File conf = tmp.newFile("kemanager.conf");
		Files.write(conf.toPath(), "# comment\n\n  name=$PRODUCT_NAME$\ndir=$USER_INSTALL_DIR$\\bin\n".getBytes(StandardCharsets.UTF_8));
		int rc = InstallerHost.run("install", PKG + "ActionConfFileModifier",
				vars("USER_CONF_FILE", conf.getPath(), "PRODUCT_NAME", "KX Manager", "USER_INSTALL_DIR", "C:\\App"));
		assertEquals(0, rc);
		// Comment and blank lines are dropped and leading spaces trimmed. Each backslash in the
		// result gets a slash after it: C:\App\bin becomes C:\/App\/bin.
		assertEquals("name=KX Manager\ndir=C:\\/App\\/bin\n", new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));

		// a file of only comment and blank lines is kept as it is
		Files.write(conf.toPath(), "# all settings default\n\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, InstallerHost.run("install", PKG + "ActionConfFileModifier", vars("USER_CONF_FILE", conf.getPath())));
		assertEquals("# all settings default\n\n", new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void installFolderIsRecordedThenCleared() throws Exception {
		Preferences node = Preferences.userRoot().node("com/obterel/kemanager/installer");
		InstallerHost.run("install", PKG + "ActionVersionRegistry", vars("USER_INSTALL_DIR", "/opt/kx", "USER_SHORTCUTS", "/opt/kx/menu"));
		assertEquals("/opt/kx", node.get("Installed folder", ""));
		assertEquals("/opt/kx/menu", node.get("Shortcuts folder", ""));
		// Uninstall needs no variables and removes the recorded installed folder.
		InstallerHost.run("uninstall", PKG + "ActionVersionRegistry", vars());
		assertEquals("", node.get("Installed folder", ""));
	}

	@Test
	public void versionCheckAbortsOnlyWhenTheRecordedFolderExists() throws Exception {
		Preferences node = Preferences.userRoot().node("com/obterel/kemanager/installer");
		// A recorded folder that does not exist lets the check pass with 0. The temporary root,
		// which exists, makes the run end with 1000 once its dialog gets an empty answer.
		node.put("Installed folder", new File(tmp.getRoot(), "gone").getPath());
		assertEquals(0, InstallerHost.run("install", PKG + "ActionVersionCheck", vars("PRODUCT_NAME", "KX Manager")));
		node.put("Installed folder", tmp.getRoot().getPath());
		answer("");
		assertEquals(1000, InstallerHost.run("install", PKG + "ActionVersionCheck", vars("PRODUCT_NAME", "KX Manager")));
	}

	@Test
	public void deleteFolderAsksAndDeletesAllButInstallerFiles() throws Exception {
		File db = tmp.newFolder("kemanager");
		File data = new File(db, "KeDB");
		assertTrue(data.mkdir());
		assertTrue(new File(data, "seg0").createNewFile());
		assertTrue(new File(db, "_kemanager_installation.log").createNewFile());
		Map<String, String> v = vars("USER_INSTALL_DIR", tmp.getRoot().getPath());
		answer("No");
		// No keeps the KeDB folder; Yes removes it, while the installation log beside it stays.
		InstallerHost.run("uninstall", PKG + "ActionDeleteFolderConfirm", v);
		assertTrue(data.isDirectory());
		answer("Yes");
		InstallerHost.run("uninstall", PKG + "ActionDeleteFolderConfirm", v);
		assertFalse(data.exists());
		assertTrue(new File(db, "_kemanager_installation.log").exists());
	}

	@Test
	public void exitConfirmAbortsUnlessContinued() throws Exception {
		answer("Continue");
		// Continue lets the run end with 0, while an empty answer ends it with 1000.
		assertEquals(0, InstallerHost.run("install", PKG + "ActionExitConfirm", vars()));
		answer("");
		assertEquals(1000, InstallerHost.run("install", PKG + "ActionExitConfirm", vars()));
	}

	@Test
	public void sleepWaitsTheGivenTime() throws Exception {
		long start = System.nanoTime();
		InstallerHost.run("install", PKG + "ActionSleep", vars("SLEEP_TIME", "300"));
		// Dividing elapsed nanoseconds by 1000000 gives milliseconds, and a SLEEP_TIME of 300 must
		// take at least 300 of them.
		assertTrue((System.nanoTime() - start) / 1000000 >= 300);
	}
}
