/*
 * Sends a serialized MessagePacket over UDP, either to the broadcast target, to one host, or to a
 * /24 subnet expanded into 254 unicast datagrams. Each public send opens its own DatagramSocket,
 * funnels every target through _send and closes the socket in finally. Exceptions are printed, not
 * rethrown, so callers never learn whether anything went out. The destination port is static state
 * shared by all callers.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.main.Global;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class Broadcast {
	private static final Logger LOG = Log.getLogger(Broadcast.class);
	// The kemanager.broadcast setting points scans elsewhere, e.g. at this machine in tests.
	private static final String LOCALBROADCAST = System.getProperty("kemanager.broadcast", "255.255.255.255");
	/**
	 * Read once when the class loads. setBroadcastPort replaces it for every later send from any
	 * caller.
	 */
	private static int broadcastPort = Global.getWebConfig().getBroadcastPort();

	public Broadcast()
	{
		
	}
	
	public static void send(MessagePacket msg)
	{
		send(LOCALBROADCAST, msg);
	}
	
	public static void setBroadcastPort(int port)
	{
		broadcastPort = port;
	}
	
	//  ipaddr can be single ip adress or subnet
	private static void _send(String ipaddr, DatagramSocket socket, byte[] buf) throws IOException {
		// An address ending in .255, other than the broadcast target LOCALBROADCAST, is treated as a
		// /24 subnet and expanded into unicast sends to hosts .1 to .254.
		if (!ipaddr.equals(LOCALBROADCAST) && ipaddr.endsWith(".255")) {
			String  subnet = ipaddr.substring(0, ipaddr.length() - 3);
			// A prefix ending in "255." means the third octet is also 255, e.g. 10.0.255.255. Such
			// an address is logged and skipped instead of being expanded.
			if (subnet.endsWith("255.")) {
				LOG.debug("Unacceptable broadcast address: {}", ipaddr);
				return;
			}
			byte[] rawAddress = InetAddress.getByName(ipaddr).getAddress();
			for (int i = 1; i < 255; i++) {
				rawAddress[3] = (byte)i;
				InetAddress address = InetAddress.getByAddress(rawAddress);
				DatagramPacket packet = new DatagramPacket(buf, buf.length, address, broadcastPort);
				socket.send(packet);
			}
		} else {
			// Any other address, including the broadcast target itself, gets exactly one datagram.
			// A host name is resolved here, and a failure surfaces as UnknownHostException in the
			// caller.
			InetAddress address = InetAddress.getByName(ipaddr);
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address, broadcastPort);
			socket.send(packet);
		}
	}
	
	public static void send(String ipaddr, MessagePacket msg)
	{
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
	        byte[] buf = msg.serialize();
	        _send(ipaddr, socket, buf);
		} catch (SocketException e) {
			// Printed only, so send returns normally even when no datagram was sent.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
	}
	
	/**
	 * Sends to up to three targets over one socket, in this order: the broadcast target (when
	 * bSearchLocal), then strSearchIP, then strSubnet. A null or empty string skips its target. An
	 * exception on one target stops the later ones.
	 */
	public static void send(boolean bSearchLocal, String strSubnet, String strSearchIP, MessagePacket msg, InetAddress bindAddress)
	{
		DatagramSocket socket = null;
		try {
			if (bindAddress != null) {
				// Port 0 picks any free port, while bindAddress fixes the local interface the
				// datagrams leave from.
				socket = new DatagramSocket(0, bindAddress);
			} else {
				socket = new DatagramSocket();
			}
			
	        byte[] buf = msg.serialize();
	
	        if (bSearchLocal) {
		        LOG.debug("Send broadcast to {}: cmd=0x{} length={}.", LOCALBROADCAST, Integer.toHexString(msg.getCmd()), msg.getLength());
		        _send(LOCALBROADCAST, socket, buf);
	        }
	        if (strSearchIP != null && !strSearchIP.equals("")) {
		        LOG.debug("Send broadcast to {}: cmd=0x{} length={}.", strSearchIP, Integer.toHexString(msg.getCmd()), msg.getLength());
		        _send(strSearchIP, socket, buf);
	        }
	        if (strSubnet!=null && !strSubnet.equals("")) {
		        LOG.debug("Send broadcast to {}: cmd=0x{} length={}.", strSubnet, Integer.toHexString(msg.getCmd()), msg.getLength());
		        _send(strSubnet, socket, buf);
	        }
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
	}
	
	public static void send(boolean bSearchLocal, String strSubnet, String strSearchIP, MessagePacket msg) {
		Broadcast.send(bSearchLocal, strSubnet, strSearchIP, msg, null);
	}
}
