package com.obterel.iaCustom;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Records the install and shortcut folders in the current user's preferences, where
 * ActionVersionCheck reads them.
 */
public class ActionVersionRegistry extends CustomCodeAction {
    
    // registry variables
    private static final String REGISTRY_ROOT           = "com/obterel/kemanager";
    /**
     * Must stay equal to the node and keys ActionVersionCheck reads.
     */
    private static final String REGISTRY_NODE           = "com/obterel/kemanager/installer";           // installer node
    private static final String REG_USER_INSTALL_DIR    = "Installed folder";   // install folder
    // substitution variables
    private static final String IA_USER_INSTALL_DIR     = "$USER_INSTALL_DIR$";     // Ex: C:\Program Files\KE Manager
    private static final String REG_USER_SHORTCUTS      = "Shortcuts folder";
    private static final String IA_USER_SHORTCUTS       = "$USER_SHORTCUTS$";  // Ex: C:\Users\<Account>\Start Menu\Programs\KE Manager

    public void install(InstallerProxy ip) throws InstallException {

        // Java Preferences
        Preferences prefer = Preferences.userRoot().node(REGISTRY_NODE);

        // Update Preferences object -- install folder
        prefer.put(REG_USER_INSTALL_DIR, ip.substitute(IA_USER_INSTALL_DIR));

        // Update Preferences object -- shortcuts
        prefer.put(REG_USER_SHORTCUTS, ip.substitute(IA_USER_SHORTCUTS));

        // Store any changes made to the Preferences object
        try {
            // A failed flush is ignored, so the values may not persist and a later check would
            // find no install.
            prefer.flush();
        } catch (BackingStoreException ex) {
        }
    }

    public void uninstall(UninstallerProxy up) throws InstallException {

        // Java Preferences
        Preferences prefer = Preferences.userRoot().node(REGISTRY_NODE);

        // remove all saved user preferences (clear all registries)
        try {
            // Removes only this node's keys; the node itself and any child nodes stay. A failure
            // is ignored.
            prefer.clear();
        } catch (BackingStoreException ex) {
        }
    }

    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        return "";
    }

    
}
