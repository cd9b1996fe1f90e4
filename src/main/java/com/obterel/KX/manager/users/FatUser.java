/*
 * Carries a User with its group ids and two permission sets, plus a bit flag that says which of
 * those optional parts are filled in. The static include helpers build that flag before
 * construction, and the has methods read it back.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.security.PermissionsByUser;

public class FatUser 
{
    public User user;
    public String[] ugroupIds;

    public PermissionsByUser perm;
    public PermissionsByUser activePerm;

    private int flag;

    public static final int UGROUP = 0x01;
    public static final int PERM = 0x02;
    public static final int ACTIVEPERM = 0x04;
    public static final int ALL = 0xFF;

    public FatUser(int flag) {
        this.flag = flag;
    }

    /**
     * Sets or clears only the UGROUP bit of the given value and returns the result. For example,
     * includePerm(includeUGroup(0, true), true) yields 0x03.
     */
    public static int includeUGroup(int flag, boolean include) {
        if ( include ) return flag |= UGROUP;
        else           return flag &= ~UGROUP;
    }

    public static int includePerm(int flag, boolean include) {
        if ( include ) return flag |= PERM;
        else           return flag &= ~PERM;
    }

    public static int includeActivePerm(int flag, boolean include) {
        if ( include ) return flag |= ACTIVEPERM;
        else           return flag &= ~ACTIVEPERM;
    }

    public boolean hasUGroup() {
        return (flag & UGROUP) != 0;
    }

    public boolean hasPerm() {
        return (flag & PERM) != 0;
    }

    public boolean hasActivePerm() {
        return (flag & ACTIVEPERM) != 0;
    }
}
