/*
 * Holds syslog settings. Its equals treats two disabled configurations as equal and otherwise
 * compares port, host and level, which must then be non-null on this object.
 */
package com.obterel.KX.manager.config;

final class SysLog {
    public boolean SysLogEnable;

    public String SyslogLevel;

    public String Host;

    public int Port;

    public boolean equals(SysLog other) {
        if (SysLogEnable != other.SysLogEnable)
            return false;

        if (!SysLogEnable)
            return true;

        if ((Port != other.Port) ||
                !Host.equals(other.Host) ||
                !SyslogLevel.equals(other.SyslogLevel))
            return false;

        return true;
    }
}
