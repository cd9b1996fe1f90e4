/*
 * Stand-in for the installer host program that runs the custom code actions (no registry serves
 * it). It plays the installer's part: it hands the actions their variables through substitute,
 * lets them ask on the console (com.zerog.awt.ZGStandardDialog) and records an abort.
 *
 * Usage: InstallerHost install|uninstall <action class> [NAME=value ...]
 * The variable NAME is seen by the action as $NAME$ (an unset one as empty). The exit status is
 * the abort code, 0 if none.
 */
package installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerHost implements InstallerProxy, UninstallerProxy {
	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");
	private final Map<String, String> _variables;
	private int _abortCode = 0;

	public InstallerHost(Map<String, String> variables) {
		_variables = variables;
	}

	public String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = _variables.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : ""));
		}
		m.appendTail(out);
		return out.toString();
	}

	public void abortInstallation(int exitCode) {
		System.out.println("Installation aborted (" + exitCode + ")");
		_abortCode = exitCode;
	}

	/**
	 * Runs one action as the installer does and returns its abort code, 0 if it did not abort.
	 */
	public static int run(String mode, String actionClass, Map<String, String> variables) throws Exception {
		CustomCodeAction action = (CustomCodeAction) Class.forName(actionClass).newInstance();
		InstallerHost host = new InstallerHost(variables);
		if ("uninstall".equals(mode)) {
			System.out.println(action.getUninstallStatusMessage());
			action.uninstall(host);
		} else {
			System.out.println(action.getInstallStatusMessage());
			action.install(host);
		}
		return host._abortCode;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: InstallerHost install|uninstall <action class> [NAME=value ...]");
			System.exit(2);
		}
		Map<String, String> variables = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		System.exit(run(args[0], args[1], variables));
	}
}
