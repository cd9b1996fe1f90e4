/*
 * A system event of type ET_MANAGER_LICENSE_UPDATED that carries a license text and adds it to the
 * JSON map under "licenseInfo".
 */
package com.obterel.KX.manager.events;

import java.util.Map;

public class LicenseEvent extends SystemEvent {
	private String _licenseInfo;

	public LicenseEvent(String licenseInfo) {
		super(KEEvent.ET_MANAGER_LICENSE_UPDATED);
		_licenseInfo = licenseInfo;		
	}
	
	@Override
	public Map<String, Object> convertForJSON() {
		Map<String, Object> result = super.convertForJSON();
		result.put("licenseInfo", _licenseInfo);
		return result;
	}	

	public String getLicenseInfo() {
		return _licenseInfo;
	}		
}
