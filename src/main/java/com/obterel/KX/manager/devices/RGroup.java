/*
 * A DeviceGroup subclass adding no fields or behaviour; the five-argument constructor passes every
 * value straight to DeviceGroup.
 */
package com.obterel.KX.manager.devices;

public class RGroup extends DeviceGroup {

	public RGroup(String id,
			String name,
			String description,
			String[] memberIds,
			String[] memberNames) {
		
		super(id, name, description, memberIds, memberNames);
	}

	// Required empty constructor for Jackson
	public RGroup(){}
	
	

}
