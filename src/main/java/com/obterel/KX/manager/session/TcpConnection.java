/*
 * Per-transmitter view of a StreamConnection. Its id is the owner id plus the stream as two
 * uppercase hex digits, so owner "R100000042" with stream 10 gives "R1000000420A". The other
 * getters read through to the owner, so they reflect later changes such as setStreams.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.Transmitter;

import java.util.Date;

public class TcpConnection {
	private String _id;
	private StreamConnection _owner;
	private Transmitter _tx;

	public TcpConnection(StreamConnection owner, Transmitter tx, int stream) {
		_owner = owner;
		_tx = tx;
		_id = _owner.getId() + String.format("%02X", stream);
	}
	
	public String getId() {
		return _id;
	}
	
	public String getLaunchId() {
		return _owner.getLaunchId();
	}
	
	public String getUsername() {
		return _owner.getUsername();
	}
	
	public String getRxName() {
		return _owner.getRxName();
	}
	
	public String getTargetName() {
		return _owner.getTargetName();
	}
	
	public String getTxName() {
		// Returns "" when no transmitter was given.
		if (_tx != null)
			return _tx.getName();
		else
			return "";
	}
	
	public byte getStreams() {
		return _owner.getStreams();
	}
	
	public Date getStartTime() {
	  return _owner.getStartTime();
	}
	
	public byte getMode() {
		return _owner.getMode();
	}
}
