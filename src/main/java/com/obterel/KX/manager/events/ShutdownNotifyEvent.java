package com.obterel.KX.manager.events;

public class ShutdownNotifyEvent extends SystemEvent
{

	public ShutdownNotifyEvent(boolean isRestart, int milisecond)
	{
		// event type: 4099 for restart, 4098 for shutdown
		super(isRestart?4099:4098, null);
		// Integer division gives whole seconds, e.g. 2500 ms becomes 2.
		setMessage(getMessage(milisecond/1000));
	}

}
