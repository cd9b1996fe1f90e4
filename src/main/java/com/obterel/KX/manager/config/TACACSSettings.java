/*
 * Holds the TACACS auth settings for two servers, each with a host, port and secret; DEFAULT is
 * disabled, with empty hosts and secrets and port 49 for both.
 */
package com.obterel.KX.manager.config;

public class TACACSSettings {
	
	public static final TACACSSettings DEFAULT = new TACACSSettings(false, "", 49, "", 49, "", "");
	
	public boolean TACEnable;
	public HostSetting TACServer1;
	public HostSetting TACServer2;
	public String Secret1;
	public String Secret2;
	
	public TACACSSettings() {}
	
	public TACACSSettings(boolean en, String svr1, int svrp1, String svr2, int svrp2, String sec1, String sec2) {
		TACEnable = en;
		TACServer1 = new HostSetting();
		TACServer1.Host = svr1;
		TACServer1.Port = svrp1;
		TACServer2 = new HostSetting();
		TACServer2.Host = svr2;
		TACServer2.Port = svrp2;
		Secret1 = sec1;
		Secret2 = sec2;
	}
}
