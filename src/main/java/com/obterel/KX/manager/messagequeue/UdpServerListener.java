/*
 * Sends datagrams that are longer than 18 bytes and start with the message preamble to
 * UdpProcessor. It echoes every other datagram back and ignores any coming from the local address.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.main.Global;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class UdpServerListener implements UdpServer.Listener {
	private static final Logger LOG = Log.getLogger(UdpServerListener.class);

	@Override
	public void packetReceived(UdpServer.Event evt) {
		if (evt.getPacket().getAddress().equals(Global.getLocalAddr()))
			return;

		byte[] data = evt.getPacket().getData();
		boolean bPreamable = false;
		
		// Shorter packets are never checked for the preamble and are always echoed.
		if (evt.getPacket().getLength() > 18) {
			bPreamable = true;
			for (int i = 0; i < MessagePacket.PREAMABLE.length; i++) {
				if (data[i] != MessagePacket.PREAMABLE[i]) {
					bPreamable = false;
					break;
				}
			}
		}

		if (bPreamable == true) {
			new UdpProcessor(evt).process();
		} else {
			LOG.debug(evt.getPacketAsString());
			try {
				// The received packet still holds the sender's address and port, so it goes back
				// to the sender unchanged.
				evt.send(evt.getPacket());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
