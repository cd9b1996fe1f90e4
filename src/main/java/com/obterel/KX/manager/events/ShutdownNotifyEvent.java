/*
 * Builds a shutdown or reboot notice whose message gets the delay in whole seconds, e.g. 2500 ms
 * gives 2.
 */
package com.obterel.KX.manager.events;

public class ShutdownNotifyEvent extends SystemEvent
{

	public ShutdownNotifyEvent(boolean isRestart, int milisecond)
	{
		super(isRestart?KEEvent.ET_MANAGER_REBOOT:KEEvent.ET_MANAGER_SHUTDOWN, null);
		setMessage(getMessage(milisecond/1000));
	}

}
