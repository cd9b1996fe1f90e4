/*
 * Pauses the install or uninstall run for the number of milliseconds held in the $SLEEP_TIME$
 * substitution variable.
 */
package com.obterel.iaCustom;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class ActionSleep extends CustomCodeAction {
    
    // substitution variables
    private static final String IA_SLEEP_TIME   = "$SLEEP_TIME$";


    public void install(InstallerProxy ip) throws InstallException {
        int sleeptime;                                  // milliseconds integer
        // Must resolve to a plain integer such as "1500" for a 1.5-second wait; any other text
        // throws NumberFormatException out of install before the sleep.
        sleeptime  = Integer.parseInt(ip.substitute(IA_SLEEP_TIME));
        try {
            // A negative value makes Thread.sleep throw, and the catch ignores that as it does an
            // interrupt, so the step just returns.
            Thread.sleep(sleeptime);
        } catch (Exception ignore){}
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
        int sleeptime;                                  // milliseconds integer
        sleeptime  = Integer.parseInt(up.substitute(IA_SLEEP_TIME));
        try {
            Thread.sleep(sleeptime);
        } catch (Exception ignore){}
    }

    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        return "";
    }

    
}
