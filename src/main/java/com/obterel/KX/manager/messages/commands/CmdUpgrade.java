/*
 * Streams upgrade data to a device in chunks. request wraps the peer's application connection in
 * an AppConnectionWriter and passes it, with the byte range, to
 * PacketMatcher.outputMultiplPackets. The writer's write method handles one chunk at a time.
 * Ordinary chunks update the device's transfer progress and are sent without waiting for a reply.
 * The chunk flagged as last is sent as a locked exchange, marks the device as burning, and the
 * device's response code becomes the result.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.LockedMessageExchange;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messagequeue.NetIO;
import com.obterel.KX.manager.messages.KEOutCommand;
import com.obterel.KX.manager.messages.PacketMatcher;
import com.obterel.KX.manager.messages.PacketWriter;

import java.io.IOException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Sends upgrade data to a device in multiple packets
 *
 */
public class CmdUpgrade extends KEOutCommand {
	private static final Logger LOG = Log.getLogger(CmdUpgrade.class);

	/**
	 * Target device: it supplies the peer connection and receives progress and status updates
	 * while chunks are sent.
	 */
	private Device _dev;

	/**
	 * @param dev
	 *            The target upgrading device
	 */
	public CmdUpgrade(Device dev) {
		super(null, null, dev.getPeer());
		_dev = dev;
	}

	public EC request(byte[] base, int offset, int totalLength) {
		AppConnectionWriter pw = new AppConnectionWriter(getPeer().getAppConnection());
		return PacketMatcher.outputMultiplPackets(pw, CMD_UPGRADE_DEVICE, base, offset, totalLength);
	}
	
	/**
	 * This class write the packet content to a network connection. 
	 *
	 */
	public class AppConnectionWriter implements PacketWriter{
		private NetIO _conn;
		
		public AppConnectionWriter(NetIO netIO) {
			_conn = netIO;
		}
		
		@Override
		public EC write(MessagePacket msg, int sequence, int currentPos, int len, int totalLength) throws IOException{
			// Bit 0x8000 of the sequence marks the last chunk; for example 0x0003 is an ordinary
			// chunk and 0x8004 is the final one.
			if ( (sequence&0x8000) == 0){
				// Not the last chunk
				EC rc = _dev.setUpgradeTransferProgress(currentPos, totalLength);
				// A failing progress update returns its code before this chunk is sent.
				if (!(rc == EC.SUCCESS)){
					return rc;
				}
				_conn.send(msg);
				try {
					// A 5 ms pause separates consecutive chunks; an interrupt only cuts the pause
					// short.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return EC.SUCCESS;
			} else {
				// The last chunk: send it and wait for the device's response
				LockedMessageExchange exchange  = new LockedMessageExchange(msg);
				// The exchange is sent together with the packet so that the device's reply can be
				// matched to it and read back below.
				_conn.send(exchange, msg);
				LOG.debug("Last upgrade packet sent to {}", _conn.getRemoteAddr());
				// Status moves to burning, with progress at totalLength of totalLength, before any
				// reply arrives.
				_dev.setUpgradeStatus(Device.UPGRADE_BURNING, totalLength, totalLength, 0);
				
				try {
					MessagePacket resp = exchange.getResponse();
					if (resp == null){
						LOG.debug("No upgrade response from {}", _conn.getRemoteAddr());
						// A null response is reported as NO_RESPONSE.
						return EC.NO_RESPONSE;
					}
	
					LOG.debug("Upgrade file sent to {} successfully", _conn.getRemoteAddr());
					return resp.getRC();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Reached only when waiting for the final response is interrupted.
			return EC.FAIL;
		}
	}
}
