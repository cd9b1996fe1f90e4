/*
 * Holds the search criteria for log queries: device, user, severity, a start and end time, and a
 * text pattern. All fields are public and set only by the constructor.
 */
package com.obterel.KX.manager.events;

import java.util.Date;

public class LogFilter {
	public Date start;
	public Date end;
	public String searchPattern;
	public int severity;
	public String userId;
	public String deviceId;
	public LogFilter(String deviceId, String userId, int severity, Date start, Date end, String pattern) {
		this.start = start;
		this.end = end;
		this.deviceId = deviceId;
		this.userId = userId;
		this.severity = severity;
		this.searchPattern = pattern;
	}
}
