package com.obterel.KX.manager.security;

import java.util.Date;

/**
 * When a certificate was issued and when it expires.
 */
public class Validity {
	private Date _issuedOn;
	private Date _expiresOn;

	public Date getIssuedOn() {
		return _issuedOn;
	}

	public void setIssuedOn(Date issuedOn) {
		_issuedOn = issuedOn;
	}

	public Date getExpiresOn() {
		return _expiresOn;
	}

	public void setExpiresOn(Date expiresOn) {
		_expiresOn = expiresOn;
	}
}
