/*
 * Groups log server, syslog and SMTP settings into one object, each kept in its own nested holder.
 */
package com.obterel.KX.manager.config;

import com.obterel.KX.manager.util.OSMappable;

/**
 * Stores a bunch of ANMS related configurations.
 */
public class ANMSSettings extends OSMappable {

    public ANMSSettings() {
    }

    /**
     * Fills new LogServer, SysLog and SMTP holders from the flat arguments; the syslog and SMTP
     * log-level fields are not among them and stay null.
     */
    public ANMSSettings(boolean ls_e, String ls_mac, int ls_port,
                        boolean sl_e, String sl_h, int sl_port,
                        boolean smtp_e, String smtp_s, int smtp_p, boolean smtp_au_e,
                        String smtp_acc, String smtp_pass, String from, String to) {
        LogServerSettings = new LogServer();
        LogServerSettings.LogServerEnable = ls_e;
        LogServerSettings.MACAddress = ls_mac;
        LogServerSettings.Port = ls_port;
        SysLogSettings = new SysLog();
        SysLogSettings.SysLogEnable = sl_e;
        SysLogSettings.Host = sl_h;
        SysLogSettings.Port = sl_port;
        SMTPSettings = new SMTP();
        SMTPSettings.SMTPEnable = smtp_e;
        SMTPSettings.SMTPServer = smtp_s;
        SMTPSettings.SMTPPort = smtp_p;
        SMTPSettings.SMTPAuthEnable = smtp_au_e;
        SMTPSettings.SMTPAccount = smtp_acc;
        SMTPSettings.SMTPPassword = smtp_pass;
        SMTPSettings.SMTPFrom = from;
        SMTPSettings.SMTPTo = to;
    }

    public LogServer LogServerSettings;

    public SysLog SysLogSettings;

    public SMTP SMTPSettings;

    /**
     * Default with log server, syslog and SMTP all disabled, empty strings for hosts, addresses
     * and credentials, and ports 23, 514 and 25 in that order.
     */
    public static ANMSSettings DEFAULT = new ANMSSettings(false, "",
            23, false, "", 514, false, "", 25, false, "", "", "", "");
}
