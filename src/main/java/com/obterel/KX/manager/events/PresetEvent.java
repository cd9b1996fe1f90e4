/*
 * An event about a preset, using the preset's id as its subject and keeping the earlier state of
 * the preset when one is given. Only the current preset is added to the JSON map, under "preset".
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Preset;

import java.util.Map;

public class PresetEvent extends KEEvent {
	private Preset _oldPreset;
	private Preset _preset;

	/**
	 * Delegates to the two-argument constructor, so preset must not be null there either.
	 */
	public PresetEvent(int eventType, Preset preset, Preset oldPreset) {
		this(eventType, preset);
		_oldPreset = oldPreset;
	}

	public PresetEvent(int eventType, Preset preset) {
		// preset.getId() is called, so a null preset throws here.
		super(eventType, preset.getId());
		_preset = preset;
	}

	public Preset getPreset() {
		return _preset;
	}

	public Preset getOldPreset() {
		return _oldPreset;
	}

	@Override
	public Map<String, Object> convertForJSON() {
		Map<String, Object> result = super.convertForJSON();
		if (_preset != null) {
			result.put("preset", getPreset());
		}
		return result;
	}
}
