/*
 * Holds one device's IPv4 configuration: DHCP and DNS flags, an installer flag, address, netmask
 * and gateway as InetAddress values, and two DNS servers kept as text. Setters parse text through
 * InetAddress.getByName, and getters turn the stored addresses back into strings with
 * Utils.ip2string, so callers mostly trade strings. POJO_Device forwards its network accessors
 * here.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.util.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.codehaus.jackson.annotate.JsonIgnore;

public class POJO_IPSettings {
	private boolean _dhcpFlag;
	private InetAddress _ipAddr;
    private InetAddress _netmask;
    private InetAddress _gw;
    private int _ipInstallerFlag;
    private boolean _dnsFlag;
    private String _dns1;
    private String _dns2;

	/**
	 * Defaults: DHCP and DNS on, installer flag 0, and address, netmask and gateway null until
	 * set.
	 */
	public POJO_IPSettings(){
		setIpInstallerFlag(0);
		setDhcpFlag(true);
		setDnsFlag(true);
	}
	
	/**
	 * Each address setter throws IllegalArgumentException for an unresolvable value, so a bad
	 * netmask aborts construction after the address has already been parsed.
	 */
	public POJO_IPSettings(boolean dhcpEnable4, String ipaddr4, String netmask4,
			String gateway4) {
		setIpInstallerFlag(0);
		setDhcpFlag(dhcpEnable4);
		setDnsFlag(true);
		setIpAddr(ipaddr4);
		setNetmask(netmask4);
		setGw(gateway4);
	}

	/**
	 * Addresses are cloned through Utils.cloneInetAddress; the DNS strings are immutable and
	 * shared.
	 */
	public POJO_IPSettings(POJO_IPSettings src) {
		this._dhcpFlag = src._dhcpFlag;
		this._ipAddr = Utils.cloneInetAddress(src._ipAddr);
		this._netmask = Utils.cloneInetAddress(src._netmask);
		this._gw = Utils.cloneInetAddress(src._gw);
		this._ipInstallerFlag = src._ipInstallerFlag;
		this._dnsFlag = src._dnsFlag;
		this._dns1 = src._dns1;
		this._dns2 = src._dns2;
	}
	public boolean isDhcpFlag() {
		return _dhcpFlag;
	}
	public void setDhcpFlag(boolean dhcpEnable4) {
		this._dhcpFlag = dhcpEnable4;
	}
	public String getIpAddr() {
		return Utils.ip2string(_ipAddr);
	}
	
	@JsonIgnore
	public byte[] getIpAddrBytes() {
		return _ipAddr.getAddress();
	}
	
	public void setIpAddr(String ipaddr4) {
		try {
			// getByName parses a literal address and may query DNS for a name. On failure the
			// previous value is kept and the caller gets an IllegalArgumentException.
			_ipAddr = InetAddress.getByName(ipaddr4);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getNetmask() {
		return Utils.ip2string(_netmask);
	}
	
	public void setNetmask(String netmask4) {
		try {
			// Same as setIpAddr: a failed lookup keeps the previous netmask and throws.
			_netmask = InetAddress.getByName(netmask4);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getGw() {
		return Utils.ip2string(_gw);
	}
	
	public void setGw(String gateway4) {
		try {
			// Same as setIpAddr: a failed lookup keeps the previous gateway and throws.
			_gw = InetAddress.getByName(gateway4);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getIpInstallerFlag() {
		return _ipInstallerFlag;
	}

	public void setIpInstallerFlag(int ipInstallerFlag) {
		this._ipInstallerFlag = ipInstallerFlag;
	}
	
	public boolean isDnsFlag() {
		return _dnsFlag;
	}
	public void setDnsFlag(boolean dnsFlag) {
		_dnsFlag = dnsFlag;
	}
	public String getDns1() {
		if (_dns1 == null || _dns1.equals("0.0.0.0"))
			return "";
		return _dns1;
	}
	
	public void setDns1(String dns1) {
		_dns1 = dns1;
	}
	
	public String getDns2() {
		if (_dns2 == null || _dns2.equals("0.0.0.0"))
			return "";
		return _dns2;
	}
	
	public void setDns2(String dns2) {
		_dns2 = dns2;
	}

}
