/*
 * Passes a log record to its parent and adds no data or behavior.
 */
package com.obterel.KX.manager.events;

public class WarningEvent extends LogEvent
{

	public WarningEvent(LogInfo log)
	{
		super(log);
	}
}
