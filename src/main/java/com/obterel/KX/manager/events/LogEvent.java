/*
 * Wraps a LogInfo record in an ET_MANAGER_LOG event whose subject is "1", and adds the record to
 * the JSON map under "log".
 */
package com.obterel.KX.manager.events;

import java.util.Map;

public class LogEvent extends KEEvent {
	private LogInfo _log;
	public LogEvent(LogInfo log) {
		super(KEEvent.ET_MANAGER_LOG, "1");
		_log = log;
	}
	public LogInfo getLog() {
		return _log;
	}
	@Override
	public Map<String, Object> convertForJSON() {
		Map<String, Object> result = super.convertForJSON();
		result.put("log", getLog());
		return result;
	}
}
