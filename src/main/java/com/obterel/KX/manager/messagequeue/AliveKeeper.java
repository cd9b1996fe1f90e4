/*
 * Decides what a device connection does each time its idle timer expires, and restores state when
 * data flows again. AppConnection calls checkIdleExpired from its idle handler to get a bit mask
 * of actions and isNetBack on every read; in turn the keeper adjusts the connection's idle timeout
 * and may send a probe through it.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messages.COMMAND;
import com.obterel.KX.manager.messages.PacketFormatException;

import java.io.IOException;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class AliveKeeper {
	private static final Logger LOG = Log.getLogger(AliveKeeper.class);

	private static final int POKE_TIMEOUT = 1000;
	/**
	 * Built once for all instances; if building it fails it stays null and no probe is sent.
	 */
	private static MessagePacket pokeMsg;
	static {
		try {
			pokeMsg = new MessagePacket("S0", COMMAND.CMD_GET_PROPERTIES, "G_all");
		} catch (PacketFormatException e) {
			e.printStackTrace();
			pokeMsg = null;
		}
	}
	final AppConnection _conn;
	final Connector _connector;
	final AsyncEndPoint _endp;

	// number of idle expirations since the connection went idle
	private int _idleRetry = 0;
	// _idle is a switch to detect that newly idle condition is in place after
	// net is normal
	private boolean _idle = false;
	private int _maxIdleRetry = 0;
	private int _maxIdleTime = 0;
	private boolean _poked = false;
	private boolean _heartBeatMode = false;

	public static final int IDLE_ACTION_NONE = 0;
	public static final int IDLE_ACTION_LOST = 1;
	public static final int IDLE_ACTION_CLOSE = 2;

	public AliveKeeper(AppConnection conn) {
		this._conn = conn;
		this._connector = _conn.getConnector();
		this._endp = (AsyncEndPoint) _conn.getEndPoint();
		setIdleCheck();
	}

	public boolean isIdle() {
		return _idle;
	}

	public void setIdle(boolean idle) {
		this._idle = idle;
	}

	/**
	 * In heartbeat mode this returns true only on the first read after an expiry, so the caller
	 * reports the link back once. Otherwise it restores the normal timeout and allows a new probe.
	 */
	public boolean isNetBack() {
		if (isIdle()) {
			setIdle(false); 
			if (_heartBeatMode) {
				return true;
			} else { 
				_conn.setMaxIdleTime(_maxIdleTime);
				_poked = false;
			}
		}
		return false;
	}

	/**
	 * In heartbeat mode the first expiry gives LOST and later ones count retries: with a retry
	 * limit of 2 the expiries give LOST, nothing, then CLOSE, and with a limit of 0 the first
	 * gives LOST and CLOSE together. Otherwise the first expiry probes once and shortens the
	 * timeout, and a second one with no data in between gives CLOSE.
	 */
	int checkIdleExpired(long idleForMs) {
		int rc = IDLE_ACTION_NONE;
		if (_heartBeatMode) {
			if (!isIdle()) {
				_idleRetry = 0;
				setIdle(true);
				rc |= IDLE_ACTION_LOST;
			} else {
				_idleRetry++;
			}
			if (_idleRetry >= _maxIdleRetry) {
				rc |= IDLE_ACTION_CLOSE;
			} else {
				LOG.debug("No heartbeat detected for {}ms {}", idleForMs,
						_endp.getRemoteAddr());
			}
		} else {
			if (!isIdle()) {
				_idleRetry = 0;
				setIdle(true);
				if (!_poked) {
					try {
						if (pokeMsg != null)
							_conn.send(pokeMsg);
					} catch (IOException e) {
						e.printStackTrace();
					}
					_conn.setMaxIdleTime(POKE_TIMEOUT);
					_poked = true;
					LOG.debug("Poke device for {}ms {}", idleForMs,
							_endp.getRemoteAddr());
				}
			} else {
				rc |= IDLE_ACTION_CLOSE;
			}
		}
		return rc;
	}

	/**
	 * Acts at most once, reading the idle timeout and the retry limit from the web config.
	 */
	public void setIdleCheck() {
		if (_heartBeatMode == false) {
			_heartBeatMode = true;
			_maxIdleTime = Global.getWebConfig().getDeviceNetIdleTime();
			_maxIdleRetry = Global.getWebConfig().getRetryBeforeClose();
			_conn.setMaxIdleTime(_maxIdleTime);
		}
	}
}
