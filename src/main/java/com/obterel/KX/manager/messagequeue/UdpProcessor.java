/*
 * Handles one received UDP datagram carrying the message preamble and acts as the NetIO for
 * replies, which go back to the sender's address and port. process drops packets from filtered
 * addresses, turns power-on seeking into a device scan, ignores scan replies, and passes all other
 * commands to a KEProcessor shared by every instance.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messages.COMMAND;
import com.obterel.KX.manager.messages.KEProcessor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class UdpProcessor implements NetIO {
	private static final Logger LOG = Log.getLogger(UdpProcessor.class);
	private UdpServer.Event _evt;
	/**
	 * Static, so every datagram is handled by the same processor instance.
	 */
	private static KEProcessor _processor = new KEProcessor();
	private DatagramPacket _udpPkt;
	private List<String> _ipFilter;
	
	public UdpProcessor(UdpServer.Event evt) {
		_ipFilter = Global.getIpFilter();
		_evt = evt;
		_udpPkt = _evt.getPacket();
	}
	
	@Override
	public void send(MessageExchange ex, MessagePacket msg) {
	}

	@Override
	public void send(MessagePacket msg) {
		try {
			// A serialize failure is printed and the reply is dropped.
			byte[] buf = msg.serialize();
			DatagramPacket resp = new DatagramPacket(buf, buf.length,
					_udpPkt.getAddress(), _udpPkt.getPort());
			_evt.send(resp);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void setConnectedDevice(NetConnectable connectedDevice) {
	}

	@Override
	public void notifyHeartBeat() {
	}

	@Override
	public String getRemoteAddr() {
		return _udpPkt.getAddress().getHostAddress();
	}

	@Override
	public String getLocalAddr() {
		return Global.getLocalAddr().getHostAddress();
	}

	public void process() {
		MessagePacket in = new MessagePacket(_udpPkt.getData(), 0, _udpPkt.getLength());
		String remoteIP = _udpPkt.getAddress().getHostAddress();
		
		// An address in the filter list gets no handling or reply.
		if (_ipFilter.contains(remoteIP))
			return;
		
		LOG.debug("Received udp packet: cmd=0x{} length={} from {}.",
					Integer.toHexString(in.getCmd()),
					in.getLength(),
					remoteIP);
		if (in.getCmd() == COMMAND.CMD_POWER_ON_SEEKING) {
			// No scan is started for a device already connecting from this address.
			if(Global.getDevEndpoints().isDeviceConnecting(remoteIP))
				return;
			DeviceManager.scan(remoteIP);
			return;
		}
		else if (in.getCmd() == COMMAND.CMD_SCAN_DEVICES) {
			return;
		}

		// A null response means no reply is sent.
		MessagePacket response = _processor.process(in, this);
		if (response != null) 
			send(response);
	}
}
