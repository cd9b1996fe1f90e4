/*
 * Scans the host's network interfaces once per instance and keeps up to 20 interfaces that are not
 * loopback, virtual or point-to-point, each with up to 4 IPv4 addresses, their netmasks, the
 * interface name and the MAC. The static methods share one lazily created instance, and
 * refreshNetInterfaces replaces it with a fresh scan so later calls see the new state. Lookups by
 * name walk the stored interfaces in scan order. The default address is the first address of the
 * first kept interface, so it depends on the order in which the platform returns interfaces.
 */
package com.obterel.KX.manager.main;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class CNetwork {
	private static final Logger LOG = Log.getLogger(CNetwork.class);
	public static final int MAX_IFNAME_LEN = 16;
	public static final int MAX_NIC_NUMBER = 20;
	public static final int MAX_IPV4_NUMBER = 4;
	public static final int MAX_IPV6_NUMBER = 16;
	public static final int MAX_DEST_NUM = 8;
	public static final int MAX_DNSV4_NUMBER = 8;
	public static final int MAX_DNSV6_NUMBER = 8;
	
	private static CNetwork _instance = null;
	/**
	 * Synchronized so that concurrent first calls build only one instance; the scan runs inside
	 * the constructor.
	 */
	private static synchronized CNetwork getNetwork()
	{
		if (_instance==null) _instance = new CNetwork();
		return _instance;
	}
	
	/**
	 * Returns null when the scan kept no interface.
	 */
	public static synchronized InetAddress getLocalHost()
	{
		return getNetwork().getIPV4();
	}
	
	/**
	 * Builds and scans a new instance; code still holding the old one keeps its old data.
	 */
	public static synchronized void refreshNetInterfaces()
	{
		_instance = new CNetwork();
	}
	
	/**
	 * Not synchronized itself, but getNetwork is, so it sees either the old or the refreshed
	 * instance.
	 */
	public static InetAddress[] getAllNetAddrs()
	{
		return getNetwork().getAllIPV4();
	}
	
	
	/**
	 * Per-interface record; only the first nV4AddrNum slots of ip4 and netmask4 are filled and the
	 * rest stay null. As an inner class, each record belongs to a CNetwork instance.
	 */
	public class NetwokIF
	{
		public String szIFName;
		public int nV4AddrNum;
		public InetAddress[] ip4;
		public InetAddress[] netmask4;
		public InetAddress gw4;

		byte[] szMacAddr;

		public NetwokIF()
		{
			ip4 = new InetAddress[CNetwork.MAX_IPV4_NUMBER];
			netmask4 = new InetAddress[CNetwork.MAX_IPV4_NUMBER];
		}
	};

	/**
	 * Slots 0 to nNICNumber-1 hold scanned interfaces; later slots are null.
	 */
	private NetwokIF[] ifNIC;
	private int nNICNumber;

	/**
	 * Linear search returning -1 when the name is absent; ifname must be non-null once any
	 * interface is stored, because equals is called on it.
	 */
	private int indexOf(String ifname) {
		for (int i = 0; i < nNICNumber; i++)
			if (ifname.equals(ifNIC[i].szIFName))
				return i;
		return -1;
	}

	public CNetwork() {
		ifNIC = new NetwokIF[MAX_NIC_NUMBER];
		this.getNetFromSystem();
	}

	/**
	 * idx must be non-negative; an unknown name, or an index at or past the address count, gives
	 * null.
	 */
	public InetAddress getIPV4(String ifname,int idx) {
		int nic=indexOf(ifname);
		if (nic==-1) return null;
		if (idx>=ifNIC[nic].nV4AddrNum) return null;
		return ifNIC[nic].ip4[idx];
	}

	public InetAddress getIPV4(String ifname) {
		return getIPV4(ifname,0);
	}
	
	/**
	 * Works in two passes: the first counts interfaces with at least one address, the second fills
	 * an exact-size array with each one's first address. E.g. eth0 with 2 addresses and eth1 with
	 * 1 give a 2-element array. Kept interfaces always hold at least one address, so after a
	 * successful scan the count equals nNICNumber.
	 */
	public InetAddress[] getAllIPV4()
	{
		int count =0;
		for (int i=0; i<nNICNumber; i++)
		{
			if (ifNIC[i].nV4AddrNum!=0) count++;
		}
		InetAddress[] res = new InetAddress[count];
		count=0;
		for (int i=0; i<nNICNumber; i++)
		{
			if (ifNIC[i].nV4AddrNum!=0)
				res[count++] = ifNIC[i].ip4[0];
		}
		return res;
	}

	public InetAddress getIPV4() {
		if (nNICNumber==0) return null;
		if (ifNIC[0].nV4AddrNum==0) return null;
		return ifNIC[0].ip4[0];
	}

	public InetAddress getNetmaskV4(String ifname,int idx) {
		int nic=indexOf(ifname);
		if (nic==-1) return null;
		if (idx>=ifNIC[nic].nV4AddrNum) return null;
		return ifNIC[nic].netmask4[idx];
	}

	public InetAddress getNetmaskV4(String ifname) {
		return getNetmaskV4(ifname,0);
	}

	public InetAddress getNetmaskV4() {
		if (nNICNumber==0) return null;
		if (ifNIC[0].nV4AddrNum==0) return null;
		return ifNIC[0].netmask4[0];
	}

	/**
	 * Returns the number of interfaces kept. On a socket or address error the stack trace is
	 * printed and the count is reset to 0, so lookups behave as if no interface exists.
	 */
	public int getNetFromSystem() {
		try {
			int nicCount = 0;
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			LOG.debug("Scanning network interfaces...");
			while (en.hasMoreElements()) {

				NetworkInterface nic = en.nextElement();
				LOG.debug("Processing interface [{}][{}].", nic.getName(), nic.getDisplayName());
				if (nic.isLoopback() || nic.isVirtual() || nic.isPointToPoint()) {
					LOG.debug("Loopback or virtual or ppp NIC [{}][{}] ignored.", nic.getName(), nic.getDisplayName());
					continue;
				}
				NetwokIF networkObj = null;
				int addrCount = 0;
				Enumeration<InetAddress> en2 = nic.getInetAddresses();
				while (en2.hasMoreElements()) {
					InetAddress addr = en2.nextElement();
					LOG.debug("Processing ip address [{}].", addr.getHostAddress());
					// IPv4 link-local addresses (169.254.x.x) are dropped here.
					if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()){
						LOG.debug("Loopback or local address [{}] ignored.", addr.getHostAddress());
						continue;
					}
					if (!(addr instanceof Inet4Address)) {
						LOG.debug("Non-ipv4 address [{}] ignored.", addr.getHostAddress());
						continue;
					}

					LOG.debug("An IPV4 address added [{}].", addr.getHostAddress());

					// The record is created only when a usable address appears, so an interface
					// without one leaves networkObj null and is skipped below.
					if (networkObj == null)
						networkObj = new NetwokIF();

					networkObj.ip4[addrCount] = addr;
					// The netmask comes from the address's prefix length on this NIC.
					for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
						// Finds the address among the interface entries to get its prefix. E.g.
						// prefix 24 shifts all ones left by 8, giving 0xFFFFFF00, i.e.
						// 255.255.255.0. Shifting a long before the cast keeps prefix 0 valid: a
						// shift by 32 leaves the low 32 bits zero, giving 0.0.0.0. With no
						// matching entry the netmask slot stays null.
						if (addr.equals(ia.getAddress()))
							networkObj.netmask4[addrCount] = InetAddress.getByAddress(ByteBuffer.allocate(4)
									.putInt((int) (0xFFFFFFFFL << (32 - ia.getNetworkPrefixLength()))).array());
					}

					// Stops at MAX_IPV4_NUMBER so the fixed-size arrays are never overrun; further
					// addresses on this interface are dropped.
					if (++addrCount >= MAX_IPV4_NUMBER)
						break;

				}
				if (addrCount > 0) {
					networkObj.nV4AddrNum = addrCount;
					LOG.debug("Total {} ip address(es) added.", addrCount);
					networkObj.szIFName = nic.getName();
					// May be null when the platform reports no hardware address.
					networkObj.szMacAddr = nic.getHardwareAddress();
					ifNIC[nicCount++] = networkObj;

					// Applies the same cap to the interface table; once it is reached, no further
					// interfaces are scanned.
					if (nicCount >= MAX_NIC_NUMBER)
						break;
				}
				else {
					LOG.debug("No ip address added for this NIC.");
				}
			}
			nNICNumber = nicCount;
			LOG.debug("Total {} NIC added.", nNICNumber);
			return nNICNumber;

		} catch (SocketException | UnknownHostException e) {
			e.printStackTrace();
			nNICNumber = 0;
			return nNICNumber;
		}
	}

	/**
	 * An unknown name gives 0 rather than -1.
	 */
	int getIPV4Number(String ifname) {
		int nic = indexOf(ifname);
		if (nic==-1) return 0;
		return ifNIC[nic].nV4AddrNum;
	}

	byte[] getMac(String ifname) {
		int nic = indexOf(ifname);
		if (nic==-1) return null;
		return ifNIC[nic].szMacAddr;
	}

	public boolean IPV4Exist(String ifname) {
		return getIPV4Number(ifname)>0;
	}

	public int getNICNumber() {
		return nNICNumber;
	}  
	
	public boolean exist(String ifname) {
		return indexOf(ifname)!=-1;
	}
	
};
