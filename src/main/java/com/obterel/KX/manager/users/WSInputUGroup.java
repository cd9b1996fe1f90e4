/*
 * Jackson-bound request body pairing a group with its permissions; unknown JSON fields are
 * ignored.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.security.PermissionsByUser;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WSInputUGroup
{
	public UGroup ugroup;
	public PermissionsByUser perm;		// permissions of the group
}
