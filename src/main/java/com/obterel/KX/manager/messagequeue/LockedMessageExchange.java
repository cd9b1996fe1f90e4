/*
 * MessageExchange that a thread can block on for its reply. onReceivePacket stores the reply and
 * signals under the lock, and getResponse waits on the same lock and condition. Because the null
 * check and the wait both happen under the lock, a reply arriving before the wait is not missed.
 * abort answers the request with an error packet built from the EC.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.main.EC;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jetty.util.log.Log;

public class LockedMessageExchange extends MessageExchange {

	private volatile MessagePacket _response;
	private boolean _aborted = false;
	final Lock lock = new ReentrantLock();
	final Condition notEmpty = lock.newCondition();

	public LockedMessageExchange(MessagePacket req,
			int timeout) {
		super(req, timeout);
		_response = null;
		_aborted = false;
	}
	
	public LockedMessageExchange(MessagePacket req) {
		super(req);
		_response = null;
	}
	
	public void setResponse(MessagePacket pkt){
		_response = pkt;
	}
	
	// abort - building a response packet with error code & signal it.
	public void abort(EC rc){
		// onReceivePacket signals waiters before _aborted is set. Any later getResponse sees
		// _aborted and returns the error packet without locking.
		onReceivePacket(new MessagePacket(_request, rc.getValue()));
		_aborted = true;
	}
	
	public boolean isAborted() {
		return _aborted;
	}
	
	public MessagePacket getResponse() throws InterruptedException {
		if(_aborted)
			return _response;
		
		lock.lock();
		try {
			// Waits only when no reply is stored yet, for _timeout ms. On timeout the exchange is
			// invalidated and null is returned.
			if(_response == null && ! notEmpty.await(_timeout, TimeUnit.MILLISECONDS)) {
				invalidate();
				Log.debug("!!!!!!!!!!!!!!!!!!!!!!");
			}
			return _response;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final int onReceivePacket(MessagePacket response) {
		lock.lock();
		try {
			_response=response;
			notEmpty.signal();
		} finally {
			lock.unlock();
		}	
		return 0;
	}

}
