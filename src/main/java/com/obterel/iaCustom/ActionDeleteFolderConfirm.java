/*
 * During uninstall, asks whether to delete the kemanager folder under the install directory and,
 * on Yes, deletes it recursively; install does nothing. The folder check runs first, so no dialog
 * appears when the folder is absent. The narrative comes from a substitution variable, falling
 * back to a fixed question when that resolves empty.
 */
package com.obterel.iaCustom;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class ActionDeleteFolderConfirm extends CustomCodeAction {

    // substitution variables
    private static final String IA_CUSTOM_DELETE_MESSAGE = "$CUSTOM_DELETE_MESSAGE$";

    private static final String DIALOG_TITLE = "Confirmation";
    private static final String DIALOG_LABEL = "Delete Database";
    private static final String DIALOG_NARRATIVE = "Do you want to delete database too?";

    public void install(InstallerProxy ip) throws InstallException {

    }

    public void uninstall(UninstallerProxy up) throws InstallException {

        // The switch below takes a last-button value of 2 as Yes, the cancel button relabelled
        // below; every other value keeps the folder.
        final int BUTTON_YES = 2;
        final String IA_USER_INSTALL_DIR = "$USER_INSTALL_DIR$";       // install folder
        final String DATABASE_FOLDER = "/kemanager";

        // check the install folder
        String pathInstallDirectory = up.substitute(IA_USER_INSTALL_DIR) + DATABASE_FOLDER;
        File folder = new File(pathInstallDirectory);
        // Returns quietly when the path is missing or is a plain file.
        if (!folder.isDirectory()) {
            return;
        }

        String strNarrative;
        strNarrative = up.substitute(IA_CUSTOM_DELETE_MESSAGE);
        if ((strNarrative == null) || strNarrative.isEmpty()) {
            strNarrative = DIALOG_NARRATIVE;
        }

        // user interface
        int result;
        ZGStandardDialog dialog = new ZGStandardDialog(DIALOG_TITLE, DIALOG_LABEL, strNarrative);
        dialog.setDefaultButtonLabel("No");         // default button is [No]
        dialog.setCancelButtonVisible(true);        // show cancel button
        dialog.setCancelButtonLabel("Yes");         // cancel button is [Yes]
        dialog.show();
        result = dialog.getLastButtonPressed();

        switch (result) {
            case BUTTON_YES:
                // delete recursively
                try {
                    // Any failure thrown while deleting stops the walk at that point, and
                    // uninstall carries on with whatever was left.
                    deleteRecursive(folder);
                } catch (Throwable ex) {
                }
                break;
            default:        // BUTTON_NO
                // keep database
                break;
        }
    }

    public String getInstallStatusMessage() {
        return "Install exit waiting ...";
    }

    public String getUninstallStatusMessage() {
        return "Uninstall exit waiting ...";
    }

    /**
     * Depth-first delete: children go before their parent, and entries whose names start with
     * "_kemanager_installation" are skipped with all they hold, so a folder keeping one of them
     * stays, because File.delete removes only empty directories.
     */
    private void deleteRecursive(File file) throws Throwable {
        if (file.isDirectory()) {
            for (File subfile : file.listFiles()) {
            if (!subfile.getName().startsWith("_kemanager_installation")) {
                    deleteRecursive(subfile); 
                } 
            }
        }   
        file.delete();
    }

}
