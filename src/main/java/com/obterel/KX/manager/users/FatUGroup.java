/*
 * Bundles a UGroup with two PermissionsByUser sets as public fields.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.security.PermissionsByUser;

public class FatUGroup
{
    public UGroup   ugroup;   
    public PermissionsByUser perm;
    public PermissionsByUser activePerm;
}
