/*
 * Holds RADIUS settings: an enable flag, two servers, a shared secret, a retry count and a
 * timeout.
 */
package com.obterel.KX.manager.config;

public class RadiusSettings {
    public boolean RadEnable;
    public HostSetting RadServer1;
    public HostSetting RadServer2;
    public String Secret;
    public int RetryTimes;
    public int Timeout;

    public RadiusSettings() {
    }

    /**
     * Each server's host and port go into a new HostSetting.
     */
    public RadiusSettings(
            boolean en,
            String svr1,
            int svrp1,
            String svr2,
            int svrp2,
            String sec,
            int retry,
            int timeout) {
        RadEnable = en;
        RadServer1 = new HostSetting();
        RadServer1.Host = svr1;
        RadServer1.Port = svrp1;
        RadServer2 = new HostSetting();
        RadServer2.Host = svr2;
        RadServer2.Port = svrp2;
        Secret = sec;
        RetryTimes = retry;
        Timeout = timeout;
    }


    /**
     * Disabled by default, with empty hosts and secret, ports 1812 and 1645, and 3 for both
     * retries and timeout.
     */
    public static final RadiusSettings DEFAULT =
            new RadiusSettings(false, "", 1812, "", 1645, "", 3, 3);
}
