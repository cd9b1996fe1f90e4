/*
 * Shows a Quit/Continue dialog after a service step fails for lack of root permission, letting the
 * user stop the run or go on. Install and uninstall share the title, label and narrative template,
 * but end the run differently: install asks the installer to abort, while uninstall exits the
 * whole JVM. The narrative comes from a substitution variable, falling back to the template when
 * that resolves empty.
 */
package com.obterel.iaCustom;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class ActionExitConfirm extends CustomCodeAction {

    // substitution variables
    private static final String IA_CUSTOM_EXIT_MESSAGE = "$CUSTOM_EXIT_MESSAGE$";

    private static final String DIALOG_TITLE = "Confirmation";
    private static final String DIALOG_LABEL = "Root Permission Denied";
    private static final String DIALOG_NARRATIVE = "%s service is failed due to root permission denied. Do you want to exit installation?";

    public void install(InstallerProxy ip) throws InstallException {

        // Only a last-button value of 2, the cancel button relabelled Continue, lets installation
        // go on; any other value, the default Quit included, aborts.
        final int BUTTON_CANCEL = 2;
        int result = BUTTON_CANCEL;

        String strNarrative;
        strNarrative = ip.substitute(IA_CUSTOM_EXIT_MESSAGE);
        if ((strNarrative == null) || strNarrative.isEmpty()) {
            // The verb fills the template's single placeholder, e.g. "Installing service is failed
            // due to root permission denied. ...".
            strNarrative = String.format(DIALOG_NARRATIVE, "Installing");
        }

        ZGStandardDialog dialog = new ZGStandardDialog(DIALOG_TITLE, DIALOG_LABEL, strNarrative);
        dialog.setDefaultButtonLabel("Quit");       // default button is [Quit]
        dialog.setCancelButtonVisible(true);        // show cancel button
        dialog.setCancelButtonLabel("Continue");    // cancel button is [Continue]
        dialog.show();
        result = dialog.getLastButtonPressed();

        switch (result) {
            case BUTTON_CANCEL:   // Button is [Continue]
                break;
            default:              // quit
                ip.abortInstallation(1000);
                break;
        }
    }

    public void uninstall(UninstallerProxy up) throws InstallException {

        final int BUTTON_CANCEL = 2;
        int result = BUTTON_CANCEL;

        String strNarrative;
        strNarrative = up.substitute(IA_CUSTOM_EXIT_MESSAGE);
        if ((strNarrative == null) || strNarrative.isEmpty()) {
            // Same fallback as install, with "Uninstalling" in the placeholder.
            strNarrative = String.format(DIALOG_NARRATIVE, "Uninstalling");
        }
        
        ZGStandardDialog dialog = new ZGStandardDialog(DIALOG_TITLE, DIALOG_LABEL, strNarrative);
        dialog.setDefaultButtonLabel("Quit");       // default button is [Quit]
        dialog.setCancelButtonVisible(true);        // show cancel button
        dialog.setCancelButtonLabel("Continue");    // cancel button is [Continue]
        dialog.show();
        result = dialog.getLastButtonPressed();

        switch (result) {
            case BUTTON_CANCEL:   // Button is [Continue]
                break;
            default:              // Button is [Quit]
                // Ends the process with status 0 at once, so no later uninstall step runs.
                System.exit(0);
                break;
        }
    }

    public String getInstallStatusMessage() {
        return "Install exit waiting ...";
    }

    public String getUninstallStatusMessage() {
        return "Uninstall exit waiting ...";
    }

}
