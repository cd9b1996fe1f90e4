/*
 * Tracks one outstanding request: its timeout, fixed expiry time, validity flag and which packets
 * answer it. Subclasses override onReceivePacket, which does nothing here and returns 0.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.main.EC;

public class MessageExchange {
	
	private final static int DEFAULT_TIMEOUT = 60;	// seconds
	private long _createTime;
	protected long _timeout;		// in ms
	private boolean _valid = true;
	private long _expireTime;
	protected MessagePacket _request;
	
	public MessageExchange(MessagePacket req,
			int timeout) {
		_createTime = System.currentTimeMillis();
		// Seconds are converted to ms with int arithmetic, e.g. 60 becomes 60000. Inputs above
		// about 2147483 seconds overflow.
		_timeout = timeout * 1000;		//in ms
		_expireTime = _createTime + _timeout;
		_request = req;
	}
	
	public MessageExchange(MessagePacket req) {
		this(req, DEFAULT_TIMEOUT);
	}
	
	public boolean isExpired() {
		// Checking expiry also invalidates the exchange once the deadline has passed.
		boolean expired = System.currentTimeMillis() > _expireTime;
		if(expired)
			invalidate();
		return expired;
	}

	public boolean accept(MessagePacket pkt) {
		// A reply carries the request command plus one, e.g. 0x0200 is answered by 0x0201.
		if(pkt.getCmd() == _request.getCmd()+1 )
			return true;
		else
			return false;
	}
	
	public int onReceivePacket(MessagePacket pkt) {
		return 0;
	}

	protected void invalidate() {
		_valid = false;
	}
	
	public void abort(EC rc){
		invalidate();
	}
	
	public boolean isValid(){
		return _valid;
	}
}
