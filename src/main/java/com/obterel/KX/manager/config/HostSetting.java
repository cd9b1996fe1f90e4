/*
 * Host and port pair; equals compares both fields and needs a non-null Host.
 */
package com.obterel.KX.manager.config;

public class HostSetting {
    public String Host;
    public int Port;

    public boolean equals(HostSetting host2) {
        return Host.equals(host2.Host) && (Port == host2.Port);
    }
}
