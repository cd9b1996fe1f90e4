/*
 * Jackson-bound request body carrying a user, its group ids and permissions; unknown JSON fields
 * are ignored.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.security.PermissionsByUser;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/*
	获得FatUser信息，用于传递用户修改和添加信息 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WSInputUser
{
	public User user;
	public String [] ugroupIds;
	public PermissionsByUser perm;
}
