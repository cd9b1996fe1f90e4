/*
 * Event for a global-settings change carrying an int change code. Its JSON adds the current global
 * settings under "gs", and its message fills the code into the hex template of
 * ET_MANAGER_PROPERTIES_CHANGED.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.main.Global;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class GlobalSettingChangedEvent extends KEEvent {
    private final int _changed;

    public GlobalSettingChangedEvent(String sessionId, int changed) {
        // Passes the session id as the base event's second argument.
        super(KEEvent.ET_MANAGER_PROPERTIES_CHANGED, sessionId);
        _changed = changed;
    }

    @Override
    public Map<String, Object> convertForJSON() {
        Map<String, Object> result = super.convertForJSON();
        // The settings are read from Global at conversion time, so the JSON shows the current
        // settings rather than those at construction.
        result.put("gs", Global.getGlobalSettings());
        return result;
    }

    public int getChanged() {
        return _changed;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return getMessage(_changed);
    }
}
