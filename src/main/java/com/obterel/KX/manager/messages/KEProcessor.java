/*
 * Routes incoming packets to inbound command classes. When the class loads, a scan of the package
 * that contains CmdLogin finds each .class resource. Every class assignable to KEInCommand is
 * mapped by its public static int INCOMMAND_ID. process first checks the per-processor _commands
 * map, then creates a new instance of the mapped class with its no-argument constructor, attaches
 * the connection and passes the packet to preprocess. Unknown ids are logged at debug level and
 * yield null.
 */
package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messagequeue.NetIO;
import com.obterel.KX.manager.messages.commands.CmdLogin;
import com.sun.jersey.core.spi.scanning.PackageNamesScanner;
import com.sun.jersey.core.spi.scanning.ScannerListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class KEProcessor {
    private static final Logger LOG = Log.getLogger(KEProcessor.class);

	/**
	 * The package name and class loader both come from CmdLogin, so classes are loaded by that
	 * package name plus the simple name taken from each resource.
	 */
	private static final String _packageName = CmdLogin.class.getPackage().getName();
	private static final  ClassLoader _classLoader = CmdLogin.class.getClassLoader();
	private static final PackageNamesScanner _moduleScanner = new PackageNamesScanner(new String[] {_packageName});
	private final Map<Integer, KEInCommand> _commands = new HashMap<Integer, KEInCommand>();
	/**
	 * Shared by all processors and filled once; if two classes declare the same INCOMMAND_ID, the
	 * one scanned later replaces the earlier one.
	 */
	private static final Map<Integer, Class<? extends KEInCommand>> _dynamicClasses = new HashMap<Integer, Class<? extends KEInCommand>>();
	static{
		mapCommand();
	}
	
	private static void mapCommand(){

		_moduleScanner.scan(new ScannerListener(){

			@Override
			public boolean onAccept(String name) {
				return name.endsWith(".class");
			}
			
			@Override
			public void onProcess(String name, InputStream in) throws IOException {
				// A resource ending in "/CmdLogin.class" becomes "CmdLogin" once the extension and
				// path are stripped, and is then loaded as the package name plus ".CmdLogin".
				String className = name.substring(0, name.lastIndexOf('.'));
				int idx = className.lastIndexOf('/');
				if(idx != -1){
					className = className.substring(idx+1);
				}
				Field cmdIdField;
				Class<? extends KEInCommand> invokedClass = null;
				try {
					// The cast is unchecked; the isAssignableFrom test below is what filters out
					// classes that are not commands.
					invokedClass = (Class<? extends KEInCommand>)_classLoader.loadClass(_packageName + "." + className);
					if(KEInCommand.class.isAssignableFrom(invokedClass)){
						// A command class without a public INCOMMAND_ID field throws
						// NoSuchFieldException, which is printed, and that class is skipped.
						cmdIdField = invokedClass.getField("INCOMMAND_ID");
						int cmdId = cmdIdField.getInt(null);
						_dynamicClasses.put(cmdId, invokedClass);
						LOG.debug("Command {}(0x{}) is loaded into inbound command processor.", className, Integer.toHexString(cmdId));
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			
		});
		
	}
	
	/**
	 * Preprocess incoming message to server.
	 */
	public MessagePacket process(MessagePacket in, NetIO connection){
		
		// An instance stored in _commands would be reused across packets; otherwise each packet
		// gets a new command object, so one request's parsed parameter is not shared with another.
		KEInCommand cmdObj = _commands.get(in.getCmd());
		if (cmdObj == null) {
			Class<? extends KEInCommand> invokedClass = _dynamicClasses.get(in.getCmd());
			if(invokedClass != null){
				try {
					cmdObj = invokedClass.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				cmdObj.setConnection(connection);
			}
		}
		if(cmdObj != null){
			return cmdObj.preprocess(in, connection);
		}else{
			LOG.debug("Invalid message id: 0x{}", Integer.toHexString(in.getCmd()));
		}
		return null;
	}
}
