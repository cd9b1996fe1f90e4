/*
 * Keeps a two-way link between devices and login sessions. Each device records one session id, and
 * each session keeps the ids of its devices in a set under the ASSOCIATED_DEVICES attribute.
 * Moving a device to another session, or a device that has powered off and become unreachable,
 * drops it from the old session's set and kills that session once the set is empty. When a session
 * is killed, devices still pointing at it are told the session was aborted.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.RXEvent;
import com.obterel.KX.manager.events.SessionEvent;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.session.LoginSession;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DeviceSessionControl
{
	private static final Logger LOG = Log.getLogger(DeviceSessionControl.class);

	/**
	 * Session attribute key for the Set<String> of device ids linked to that session; associate
	 * creates the set the first time a device joins.
	 */
	public static final String ASSOCIATED_DEVICES = "com.obterel.KX.manager.devices.DeviceSessionControl.ASSOCIATED_DEVICES";
	
	private DeviceManager _dm;
	private KESessionManager _sm;
	private EventManager _em;
	
	public DeviceSessionControl(DeviceManager dm, KESessionManager sm, EventManager em)
	{
		_dm = dm;
		_sm = sm;
		_em = em;
		_em.register(this);
	}
	
	public void associate(Device dev, LoginSession session)
	{
		String sessionId = session.getId();
		
		// Detaches the device from any earlier, other session first, so a device is listed under
		// one session at most; that session is killed if this was its last device.
		if (!sessionId.equals(dev.getSessionId()))
			removeAssociatedSession(dev);
	
		dev.setSessionId(sessionId);
		
		@SuppressWarnings("unchecked")
		Set<String> associatedDevices = (Set<String>)session.getAttribute(ASSOCIATED_DEVICES);
		if(associatedDevices == null)
		{
			associatedDevices = new HashSet<String>();
			session.setAttribute(ASSOCIATED_DEVICES, associatedDevices);
		}
		
		associatedDevices.add(dev.getId());
	}

	/**
	 * Clears the device's session id and drops it from the set, but never kills the session, even
	 * when this empties the set.
	 */
	public void unassociate(Device dev, LoginSession session)
	{
		dev.setSessionId(null);
		
		@SuppressWarnings("unchecked")
		Set<String> associatedDevices = (Set<String>)session.getAttribute(ASSOCIATED_DEVICES);
		if(associatedDevices != null)
			associatedDevices.remove(dev.getId());
	}
	
	/**
	 * Returns the session the device recorded, as looked up, or null if there was none; the
	 * device's session id is cleared even when that session is gone or invalid.
	 */
	private LoginSession removeAssociatedSession(Device dev)
	{
		String sessionId = dev.getSessionId();
		if(sessionId != null)
		{
			LoginSession session = (LoginSession) _sm.getSession(sessionId);
			if(session != null && session.isValid())
			{
				@SuppressWarnings("unchecked")
				Set<String> associatedDevices = (Set<String>)session.getAttribute(ASSOCIATED_DEVICES);
				if(associatedDevices != null)
				{
					associatedDevices.remove(dev.getId());
					
					//If no associated device remains, kill the session.
					if(associatedDevices.size() == 0)
					{
						// Nulling the local variable sends this case into the kill below, along
						// with sessions that never stored a set.
						associatedDevices = null;
						session.setAttribute(ASSOCIATED_DEVICES, null);
					}
				}
				
				// Null here either because no set was ever stored or because the last id was just
				// removed, e.g. set {A} minus A.
				if(associatedDevices == null)
				{
					_sm.killSession(session);
					LOG.info("Session(id={}) is killed",session.getMaskedId());
				}
			}
			
			dev.setSessionId(null);
			return session;
		}
		
		return null;
	}
	
	@Subscribe 
	public void onEvent(RXEvent e)
	{
		// Only power-off events for devices whose status is unreachable detach the device; other
		// events are ignored.
		if(e.getEventType() == KEEvent.ET_DEVICE_POWEROFF)
		{
			Device dev = e.getDev();
			if(dev != null)
			{
				if(dev.getStatus() == Device.STATUS_UNREACHABLE)
				{
					LOG.info("Device(id={}) is unreachable.", dev.getId());
					removeAssociatedSession(dev);
				}
			}
		}
	}
	
	@Subscribe 
	public void onEvent(SessionEvent e)
	{
		if(e.getEventType() == KEEvent.ET_OPER_SESSION_KILLED)
		{
			LoginSession session = e.getSession();
			if(session != null && session.isValid())
			{
				@SuppressWarnings("unchecked")
				Set<String> associatedDevices = (Set<String>)session.getAttribute(ASSOCIATED_DEVICES);
				if(associatedDevices != null && associatedDevices.size() > 0)
				{
					for(String devId : associatedDevices)
					{
						Device dev = _dm._getReceiver(devId);
						if(dev != null)
						{
							String associatedSID = dev.getSessionId();
							// Devices that have already moved to another session are skipped, so
							// only devices still bound to the killed session are notified.
							if(associatedSID != null && associatedSID.equals(session.getId()))
								dev.notifySessionAborted(associatedSID, 1);
						}
					}
				}
			}
		}
	}
}
