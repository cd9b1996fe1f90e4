/*
 * Holds a certificate's display data: the subject and issuer organizations, validity dates,
 * fingerprints and serial number.
 */
package com.obterel.KX.manager.security;

import java.util.Date;

public class CertInfo {
	public Organization issuedTo;
	public Organization issuedBy;
	public Validity validity;
	public FingerPrints fingerprints;
	public String serial;
	public CertInfo(Organization issuedTo, Organization issuedBy,
			String md5FingerPrint, String sha1FingerPrint,
			Date _validTo, Date _validFrom, String serial) {
		
		this.issuedTo = issuedTo;
		this.issuedBy = issuedBy;
		this.fingerprints = new FingerPrints();
		this.fingerprints.md5FingerPrint = md5FingerPrint;
		this.fingerprints.sha1FingerPrint = sha1FingerPrint;
		this.validity = new Validity();
		// The constructor takes the end date before the start date: _validTo becomes the expiry
		// and _validFrom the issue date.
		this.validity.setExpiresOn(_validTo);
		this.validity.setIssuedOn(_validFrom);
		this.serial = serial;
	}
}
