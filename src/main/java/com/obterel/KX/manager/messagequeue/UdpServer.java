package com.obterel.KX.manager.messagequeue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Receives UDP datagrams on one port and hands each to the listeners, which may answer through the
 * same socket.
 */
public class UdpServer {
	private static final Logger LOG = Log.getLogger(UdpServer.class);
	private static final int MAX_PACKET_SIZE = 65535;

	private final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
	private int _port;
	private DatagramSocket _socket;

	public interface Listener {
		void packetReceived(Event evt);
	}

	/**
	 * One received datagram, its data starting at offset 0.
	 */
	public static class Event {
		private final DatagramPacket _packet;
		private final DatagramSocket _socket;

		Event(DatagramPacket packet, DatagramSocket socket) {
			_packet = packet;
			_socket = socket;
		}

		public DatagramPacket getPacket() {
			return _packet;
		}

		public String getPacketAsString() {
			return new String(_packet.getData(), 0, _packet.getLength());
		}

		public void send(DatagramPacket packet) throws IOException {
			_socket.send(packet);
		}
	}

	public void setPort(int port) {
		_port = port;
	}

	public void addUdpServerListener(Listener listener) {
		_listeners.add(listener);
	}

	public void start() throws IOException {
		_socket = new DatagramSocket(_port);
		final DatagramSocket socket = _socket;
		Thread receiver = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[MAX_PACKET_SIZE];
				while (!socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(packet);
					} catch (IOException e) {
						if (!socket.isClosed()) {
							LOG.warn("UDP receive failed: {}", e.getMessage());
						}
						continue;
					}
					byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
					Event evt = new Event(new DatagramPacket(data, data.length, packet.getSocketAddress()), socket);
					for (Listener listener : _listeners) {
						try {
							listener.packetReceived(evt);
						} catch (RuntimeException e) {
							LOG.warn(e);
						}
					}
				}
			}
		}, "UdpServer-" + _port);
		receiver.setDaemon(true);
		receiver.start();
		LOG.info("Listening on UDP port {}", _port);
	}

	/**
	 * Closes the socket, which ends the receiving thread, and drops the listeners: a later start
	 * opens the port again and serves the listeners added after this stop.
	 */
	public void stop() {
		if (_socket != null)
			_socket.close();
		_listeners.clear();
	}
}
