/*
 * Parses a distinguished name into its RDNs and keeps the value of each known attribute type,
 * matched in any case. A name that does not parse is kept whole as CN.
 */
package com.obterel.KX.manager.security;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The parts of a certificate's distinguished name, as CertInfo shows them.
 */
public class Organization {
	public String CN;
	public String OU;
	public String O;
	public String L;
	public String ST;
	public String C;

	public Organization(String dn) {
		try {
			// getRdns lists the rightmost RDN first, so when a type repeats, the leftmost value
			// wins: "OU=a,OU=b" gives OU "a".
			for (Rdn rdn : new LdapName(dn).getRdns()) {
				String value = rdn.getValue().toString();
				String type = rdn.getType().toUpperCase();
				if (type.equals("CN")) {
					CN = value;
				} else if (type.equals("OU")) {
					OU = value;
				} else if (type.equals("O")) {
					O = value;
				} else if (type.equals("L")) {
					L = value;
				} else if (type.equals("ST")) {
					ST = value;
				} else if (type.equals("C")) {
					C = value;
				}
			}
		} catch (InvalidNameException e) {
			CN = dn;
		}
	}
}
