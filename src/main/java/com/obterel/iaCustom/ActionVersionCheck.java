/*
 * Stops a new install when user Preferences already record an install folder that still exists as
 * a directory. ActionVersionRegistry writes that folder under the same node and key on install and
 * clears the node on uninstall, so the check passes again after an uninstall. When the check hits,
 * a Quit dialog names the product and folder before the abort.
 */
package com.obterel.iaCustom;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.prefs.Preferences;

public class ActionVersionCheck extends CustomCodeAction {
    
    // registry variables
    private static final String REGISTRY_ROOT           = "com/obterel/kemanager";
    private static final String REGISTRY_NODE           = "com/obterel/kemanager/installer";           // installer node
    private static final String REG_USER_INSTALL_DIR    = "Installed folder";     // install folder

    private static final String DIALOG_TITLE = "Confirmation";
    private static final String DIALOG_LABEL = "%s exists";
    private static final String DIALOG_NARRATIVE = "%s is already installed to\n\n    %s\n\nPlease uninstall %s first. In case the folder is corrupt and you cannot uninstall %s, please backup then delete the folder.";

    // substitution variables
    private static final String IA_PRODUCT_NAME = "$PRODUCT_NAME$";                 // Ex: KE Manager
    

    public void install(InstallerProxy ip) throws InstallException {

        // Java Preferences
        Preferences prefer = Preferences.userRoot().node(REGISTRY_NODE);
        // The empty default means a missing key skips the check and installation continues.
        String pathInstallDirectory = prefer.get(REG_USER_INSTALL_DIR, "");         //  read the install folder from registry first

        // product_name
        String strProductName = ip.substitute(IA_PRODUCT_NAME);
        
        if (!pathInstallDirectory.isEmpty()) {
            File folder = new File(pathInstallDirectory);
            // A recorded folder that was deleted by hand no longer blocks installation.
            if (folder.isDirectory()) {

                // already installed, then abort
                String strLabel = String.format(DIALOG_LABEL, strProductName);
                // The product name fills the first, third and fourth placeholders and the folder
                // the second.
                String strNarrative = String.format(DIALOG_NARRATIVE, strProductName, pathInstallDirectory, strProductName, strProductName);
                ZGStandardDialog dialog = new ZGStandardDialog(DIALOG_TITLE, strLabel, strNarrative);
                dialog.setDefaultButtonLabel("Quit");        // default button is [Quit]
                dialog.show();

                // The button pressed is not read, so the abort follows the dialog in every case.
                ip.abortInstallation(1000);
            }
        }
    }

    public void uninstall(UninstallerProxy up) throws InstallException {

    }

    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        return "";
    }

    
}
