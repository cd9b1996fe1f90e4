/*
 * KEConnectable backed by a single NetIO. request sends with a LockedMessageExchange and blocks
 * for the reply. asyncRequest passes the caller's exchange through, and the other methods delegate
 * directly to the connection.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.devices.Device;

import java.io.IOException;

public class KEPeer implements KEConnectable
{

    private NetIO _appConnection;

    public KEPeer(NetIO appConnection)
    {
    	setAppConnection(appConnection);
    }
    
    public MessagePacket request(MessagePacket req) throws IOException
    {
    	LockedMessageExchange ex = new LockedMessageExchange(req);
		_appConnection.send(ex, req);
		try {
			// Waits up to the exchange timeout, 60 s by default, and yields null if nothing
			// arrives. An interrupt is printed and also yields null.
			return ex.getResponse();	// block
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
    }

    public void asyncRequest(MessagePacket req, MessageExchange ex) throws IOException
    {
		_appConnection.send(ex, req);
    }

    public void sendOneway(MessagePacket req) throws IOException
    {
		_appConnection.send(req);
    }

	public NetIO getAppConnection() {
		return _appConnection;
	}

	public void setAppConnection(NetIO appConnection) {
		this._appConnection = appConnection;
	}

	public boolean isSameConnection(KEConnectable peer) {
		if (peer != null){
			// Casts the peer to KEPeer and compares connections by identity. Two peers on the same
			// NetIO count as the same connection.
			return getAppConnection() == ((KEPeer)peer).getAppConnection();
		}
		return false;
	}

	public void associate(Device dev) {
		_appConnection.setConnectedDevice(dev);
	}

	public void shutdown() {
		_appConnection.shutdown();
	}
}
