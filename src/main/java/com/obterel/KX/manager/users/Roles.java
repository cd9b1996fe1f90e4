/*
 * Maps the integer role codes 0 and 1 to their names in _roles, whose order must match ADMIN and
 * USER.
 */
package com.obterel.KX.manager.users;

public class Roles
{ 
    public static final int  ADMIN            = 0;
    public static final int  USER             = 1;
    public static final String[] _roles = new String[] {"admin", "user"};
    
    public static final int validateRole(int role) {
        return ((role>=ADMIN && role<=USER) ? Account.PASSED : Account.ROLE_ERROR);
    }
    
    /**
     * Returns an empty string for any role outside 0..1, such as 5, instead of indexing past
     * _roles.
     */
    public static final String getRoleStr(int role) {
        
        String str = "";
        
        if (validateRole(role) == Account.PASSED) {
           str = _roles[role];
        }
        
        return str;
    }
    
    public static boolean isAdmin(String role) {      
      return role.equals("admin");
    }
    
    public static boolean isAdmin(int role) {      
      return (role == ADMIN);
    }
}
